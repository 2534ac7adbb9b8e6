// Stand-in for the IntelliJ Platform API: an editor's text.
package com.intellij.openapi.editor;

public class Document {
    private final String text;

    public Document(String text) { this.text = text; }

    public String getText() { return text; }

    /** Zero-based line of an offset. */
    public int getLineNumber(int offset) {
        int line = 0;
        for (int i = 0; i < Math.min(offset, text.length()); i++) if (text.charAt(i) == '\n') line++;
        return line;
    }

    /** Offset where a zero-based line starts. */
    public int getLineStartOffset(int line) {
        int at = 0;
        for (int i = 0; i < line && at >= 0; i++) at = text.indexOf('\n', at) < 0 ? -1 : text.indexOf('\n', at) + 1;
        return at < 0 ? text.length() : at;
    }

    public int getLineEndOffset(int line) {
        int start = getLineStartOffset(line);
        int end = text.indexOf('\n', start);
        return end < 0 ? text.length() : end;
    }
}
