// Stand-in for the IntelliJ Platform API: an editor's selected range.
package com.intellij.openapi.editor;

public class SelectionModel {
    private final Document doc;
    private final int start;
    private final int end;

    /**
     * Fixed here; the IDE's selection follows the caret and changes.
     */
    public SelectionModel(Document doc, int start, int end) {
        this.doc = doc;
        this.start = start;
        this.end = end;
    }

    public boolean hasSelection() { return end > start; }

    public String getSelectedText() { return hasSelection() ? doc.getText().substring(start, end) : null; }

    public int getSelectionStart() { return start; }

    public int getSelectionEnd() { return end; }
}
