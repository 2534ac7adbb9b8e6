// Stand-in for the IntelliJ Platform API: a registered group that notifications are made from.
package com.intellij.notification;

public final class NotificationGroup {
    private final String id;

    NotificationGroup(String id) { this.id = id; }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(id, content, type);
    }
}
