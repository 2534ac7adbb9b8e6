// Stand-in for the IntelliJ Platform API: each project's frame, here only its status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();
    private final Map<Project, StatusBar> bars = new ConcurrentHashMap<>();

    public static WindowManager getInstance() { return INSTANCE; }

    public StatusBar getStatusBar(Project project) { return bars.computeIfAbsent(project, p -> new StatusBar()); }
}
