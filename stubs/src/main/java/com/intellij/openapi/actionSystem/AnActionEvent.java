// Stand-in for the IntelliJ Platform API: the context an action runs in.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.util.Map;

public class AnActionEvent {
    private final Project project;
    /**
     * Here a plain key map replaces the IDE's data context.
     */
    private final Map<DataKey<?>, Object> data;
    private final Presentation presentation = new Presentation();

    public AnActionEvent(Project project, Map<DataKey<?>, Object> data) {
        this.project = project;
        this.data = data;
    }

    public Project getProject() { return project; }

    public <T> T getData(DataKey<T> key) {
        @SuppressWarnings("unchecked") T v = (T) data.get(key);
        return v;
    }

    public Presentation getPresentation() { return presentation; }
}
