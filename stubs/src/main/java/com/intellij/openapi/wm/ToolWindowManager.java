// Stand-in for the IntelliJ Platform API: a project's tool windows, as plugin.xml registers them.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> ALL = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    private ToolWindowManager(Project project) { this.project = project; }

    public static ToolWindowManager getInstance(Project project) { return ALL.computeIfAbsent(project, ToolWindowManager::new); }

    public ToolWindow getToolWindow(String id) { return windows.get(id); }

    /** The host's part: registers a tool window. */
    public void register(String id, ToolWindowFactory factory) { windows.put(id, new ToolWindow(id, project, factory)); }

    public Iterable<ToolWindow> all() { return windows.values(); }
}
