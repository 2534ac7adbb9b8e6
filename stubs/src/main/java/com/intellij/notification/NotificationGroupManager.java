// Stand-in for the IntelliJ Platform API: the notification groups plugin.xml registers.
package com.intellij.notification;

import com.intellij.ide.plugins.PluginManagerCore;

public final class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    public static NotificationGroupManager getInstance() { return INSTANCE; }

    /** null for an id that no plugin registers, as in the IDE. */
    public NotificationGroup getNotificationGroup(String id) {
        return PluginManagerCore.registered("notificationGroup", "id").contains(id) ? new NotificationGroup(id) : null;
    }
}
