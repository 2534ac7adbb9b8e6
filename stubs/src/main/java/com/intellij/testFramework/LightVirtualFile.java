// Stand-in for the IntelliJ Platform API: a file held in memory.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;

public class LightVirtualFile extends VirtualFile {
    private final FileType type;
    private final CharSequence content;
    private boolean writable = true;

    public LightVirtualFile(String name, FileType type, CharSequence content) {
        // toNioPath returns the name as a path; the IDE's throws instead.
        super(Paths.get(name));
        this.type = type;
        this.content = content;
    }

    @Override public FileType getFileType() { return type; }

    @Override public boolean isDirectory() { return false; }

    public void setWritable(boolean writable) { this.writable = writable; }

    public boolean isWritable() { return writable; }

    public CharSequence getContent() { return content; }
}
