// Stand-in for the IntelliJ Platform API: a save dialog; the typed answer is the path, empty cancels.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import stubs.Ui;

import java.io.File;

public final class FileSaverDialog {
    private final FileSaverDescriptor descriptor;

    FileSaverDialog(FileSaverDescriptor descriptor) { this.descriptor = descriptor; }

    public VirtualFileWrapper save(VirtualFile dir, String name) {
        Ui.show("저장 대화 상자 [" + descriptor.title() + "] " + descriptor.description() + " 폴더: " + dir + " 이름: " + name);
        String path = Ui.ask().trim();
        return path.isEmpty() ? null : new VirtualFileWrapper(new File(path));
    }
}
