// Stand-in for the IntelliJ Platform API: a file the system opens itself (executables, archives).
package com.intellij.openapi.fileTypes;

public interface INativeFileType extends FileType {
    INativeFileType NATIVE = new INativeFileType() {
        @Override public String getName() { return "Native"; }
        @Override public boolean isBinary() { return true; }
    };
}
