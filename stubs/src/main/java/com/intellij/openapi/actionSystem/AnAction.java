// Stand-in for the IntelliJ Platform API: a menu action; update() decides whether it is shown.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {}

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
