// Stand-in for the IntelliJ Platform API: a kind of file.
package com.intellij.openapi.fileTypes;

public interface FileType {
    String getName();

    boolean isBinary();
}
