// Stand-in for the IntelliJ Platform API: text; here every known text kind.
package com.intellij.openapi.fileTypes;

public final class PlainTextFileType implements FileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    @Override public String getName() { return "PLAIN_TEXT"; }

    @Override public boolean isBinary() { return false; }
}
