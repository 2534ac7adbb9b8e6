// Stand-in for the IntelliJ Platform API: opens the settings dialog; here it says which page (the host's
// `settings` command is the dialog itself).
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import stubs.Ui;

public final class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() { return INSTANCE; }

    public void showSettingsDialog(Project project, Class<? extends Configurable> page) {
        Ui.show("설정 창: " + page.getSimpleName());
    }

    public void showSettingsDialog(Project project, String name) {
        Ui.show("설정 창: " + name);
    }
}
