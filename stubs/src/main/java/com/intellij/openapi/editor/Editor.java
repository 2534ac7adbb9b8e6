// Stand-in for the IntelliJ Platform API: a text editor with a selection.
package com.intellij.openapi.editor;

public class Editor {
    private final Document doc;
    private final SelectionModel selection;

    public Editor(Document doc, SelectionModel selection) {
        this.doc = doc;
        this.selection = selection;
    }

    public Document getDocument() { return doc; }

    public SelectionModel getSelectionModel() { return selection; }
}
