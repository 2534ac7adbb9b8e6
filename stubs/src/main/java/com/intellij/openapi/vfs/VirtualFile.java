// Stand-in for the IntelliJ Platform API: a file of the real file system; its type comes from its extension.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

public class VirtualFile {
    private static final Set<String> TEXT = Set.of("txt", "md", "java", "kt", "py", "js", "ts", "json", "xml", "html", "css", "sh", "yml", "yaml", "properties", "c", "h", "go", "rs");
    private static final Set<String> NATIVE = Set.of("exe", "dll", "so", "dylib", "bin", "zip", "jar", "gz", "tgz", "7z", "rar");

    private final Path path;

    public VirtualFile(Path path) { this.path = path; }

    public String getName() { return path.getFileName().toString(); }

    public String getPath() { return path.toString().replace('\\', '/'); }

    public boolean isDirectory() { return Files.isDirectory(path); }

    /**
     * Fixed extension sets decide the type here, while the IDE consults its registered file type
     * associations, so results can differ.
     */
    public FileType getFileType() {
        String n = getName();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return TEXT.contains(ext) ? PlainTextFileType.INSTANCE : NATIVE.contains(ext) ? INativeFileType.NATIVE : UnknownFileType.INSTANCE;
    }

    public Path toNioPath() { return path; }

    @Override
    public String toString() { return getPath(); }
}
