// Stand-in for the IntelliJ Platform API: the editors for a file; the text editor takes every type that is not binary.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public final class FileEditorProviderManager {
    private static final FileEditorProviderManager INSTANCE = new FileEditorProviderManager();
    private static final FileEditorProvider TEXT = () -> "text-editor";

    public static FileEditorProviderManager getInstance() { return INSTANCE; }

    public List<FileEditorProvider> getProviderList(Project project, VirtualFile file) {
        return file.getFileType().isBinary() ? List.of() : List.of(TEXT);
    }
}
