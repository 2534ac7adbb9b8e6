// Stand-in for the IntelliJ Platform API: a file of no known kind.
package com.intellij.openapi.fileTypes;

public final class UnknownFileType implements FileType {
    public static final UnknownFileType INSTANCE = new UnknownFileType();

    @Override public String getName() { return "UNKNOWN"; }

    @Override public boolean isBinary() { return true; }
}
