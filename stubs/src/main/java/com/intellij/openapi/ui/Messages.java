// Stand-in for the IntelliJ Platform API: a modal dialog; printed, and answered by the user's next `answer`.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import stubs.Ui;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class Messages {
    private Messages() {}

    /** The chosen button's index, or -1 when the dialog is closed (an empty or unknown answer). */
    public static int showDialog(Project project, String message, String title, String moreInfo, String[] options,
                                 int defaultIndex, int focusedIndex, Icon icon) {
        StringBuilder b = new StringBuilder("대화 상자 [" + title + "] " + message);
        for (int i = 0; i < options.length; i++) b.append(" ").append(i).append(") ").append(options[i]);
        Ui.show(b.toString());
        try {
            int i = Integer.parseInt(Ui.ask().trim());
            return i >= 0 && i < options.length ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

    public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }
}
