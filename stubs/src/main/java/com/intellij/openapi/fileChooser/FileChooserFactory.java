// Stand-in for the IntelliJ Platform API: makes file dialogs.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

public final class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() { return INSTANCE; }

    /**
     * Ignores project, which the IDE uses to place the dialog.
     */
    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return new FileSaverDialog(descriptor);
    }
}
