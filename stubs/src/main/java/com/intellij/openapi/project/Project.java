// Stand-in for the IntelliJ Platform API: an open project, its folder, trust and project services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ServiceContainer;

public class Project {
    private final String basePath;
    private volatile boolean trusted;
    private volatile boolean disposed;
    private final ServiceContainer services = new ServiceContainer("projectService", this);

    public Project(String basePath, boolean trusted) {
        this.basePath = basePath;
        this.trusted = trusted;
    }

    public String getBasePath() { return basePath; }

    public boolean isDisposed() { return disposed; }

    public <T> T getService(Class<T> type) {
        if (disposed) throw new IllegalStateException("project is closed");
        return services.get(type, true);
    }

    public <T> T getServiceIfCreated(Class<T> type) { return services.get(type, false); }

    /** The host's part: trust, the services made so far, and closing. */
    public boolean isTrusted() { return trusted; }

    public void setTrusted(boolean trusted) { this.trusted = trusted; }

    public java.util.List<Object> services() { return services.created(); }

    public void markDisposed() { disposed = true; }
}
