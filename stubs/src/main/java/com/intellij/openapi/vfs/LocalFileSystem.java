// Stand-in for the IntelliJ Platform API: finds real files.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() { return INSTANCE; }

    public VirtualFile findFileByPath(String path) { return refreshAndFindFileByNioFile(Paths.get(path)); }

    /**
     * Each lookup makes a new object; the IDE reuses one.
     */
    public VirtualFile refreshAndFindFileByNioFile(Path path) { return Files.exists(path) ? new VirtualFile(path) : null; }
}
