// Stand-in for the IntelliJ Platform API: how serious a notification is.
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR }
