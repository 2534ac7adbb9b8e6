// Stand-in for the IntelliJ Platform API: the projects open in this run.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

    /** The host's part: a project opens and closes. */
    public void opened(Project p) { open.add(p); }

    public void closed(Project p) { open.remove(p); }
}
