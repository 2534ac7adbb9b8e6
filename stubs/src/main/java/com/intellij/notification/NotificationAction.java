// Stand-in for the IntelliJ Platform API: a named action on a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class NotificationAction extends AnAction {
    private final String text;
    private final Runnable run;
    private final boolean expiring;

    private NotificationAction(String text, Runnable run, boolean expiring) {
        this.text = text;
        this.run = run;
        this.expiring = expiring;
    }

    public static NotificationAction createSimple(String text, Runnable run) { return new NotificationAction(text, run, false); }

    /** Running it expires its notification, so it runs once. */
    public static NotificationAction createSimpleExpiring(String text, Runnable run) { return new NotificationAction(text, run, true); }

    String text() { return text; }

    boolean expiring() { return expiring; }

    void run() { run.run(); }

    @Override
    public void actionPerformed(AnActionEvent e) { run.run(); }
}
