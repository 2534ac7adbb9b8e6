// Stand-in for the IntelliJ Platform API: opens files in editors; here it prints what opened.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import stubs.Ui;

public final class FileEditorManager {
    private static final FileEditorManager INSTANCE = new FileEditorManager();

    public static FileEditorManager getInstance(Project project) { return INSTANCE; }

    public Editor openTextEditor(OpenFileDescriptor d, boolean focus) {
        boolean copy = d.file() instanceof LightVirtualFile l && !l.isWritable();
        Ui.show("편집기: " + d.file().getPath() + " " + (d.line() + 1) + "번째 줄 " + (copy ? "(읽기 전용 사본)" : "(파일)"));
        return null;
    }
}
