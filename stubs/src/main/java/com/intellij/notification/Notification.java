// Stand-in for the IntelliJ Platform API: a balloon, printed when shown; its actions run from the host's `do`.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import stubs.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    /** Shown notifications, oldest first. */
    public static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String content;
    private final NotificationType type;
    private final List<NotificationAction> actions = new ArrayList<>();
    private volatile boolean expired;

    Notification(String groupId, String content, NotificationType type) {
        this.content = content;
        this.type = type;
    }

    public Notification addAction(AnAction action) {
        actions.add((NotificationAction) action);
        return this;
    }

    public void notify(Project project) {
        SHOWN.add(this);
        List<String> names = actions.stream().map(NotificationAction::text).toList();
        Ui.show("알림 " + type + ": " + content + (names.isEmpty() ? "" : " " + names));
    }

    public String getContent() { return content; }

    public void expire() { expired = true; }

    /** Runs the named action of the newest live notification that has one; false when there is none. */
    public static boolean perform(String text) {
        for (int i = SHOWN.size() - 1; i >= 0; i--) {
            Notification n = SHOWN.get(i);
            if (n.expired) continue;
            for (NotificationAction a : n.actions) {
                if (a.text().equals(text)) {
                    if (a.expiring()) n.expire();
                    a.run();
                    return true;
                }
            }
        }
        return false;
    }
}
