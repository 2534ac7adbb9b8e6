// Stand-in for the IntelliJ Platform API: a kind of editor that can open a file.
package com.intellij.openapi.fileEditor;

public interface FileEditorProvider {
    String getEditorTypeId();
}
