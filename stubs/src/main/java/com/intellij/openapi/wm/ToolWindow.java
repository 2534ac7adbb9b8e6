// Stand-in for the IntelliJ Platform API: a tool window; its content is made the first time it is shown.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;
import stubs.Ui;

public final class ToolWindow {
    private final String id;
    private final Project project;
    private final ToolWindowFactory factory;
    private final ContentManager contents = new ContentManager();
    private boolean made;
    private volatile boolean visible;

    ToolWindow(String id, Project project, ToolWindowFactory factory) {
        this.id = id;
        this.project = project;
        this.factory = factory;
    }

    public boolean isVisible() { return visible; }

    public void show() {
        if (!made) {
            made = true;
            factory.createToolWindowContent(project, this);
        }
        visible = true;
        Ui.show("도구 창 열림: " + id);
    }

    public ContentManager getContentManager() { return contents; }
}
