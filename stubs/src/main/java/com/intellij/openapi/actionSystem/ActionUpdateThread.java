// Stand-in for the IntelliJ Platform API: the thread an action's update() runs on.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { EDT, BGT }
