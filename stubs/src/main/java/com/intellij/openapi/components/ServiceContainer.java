// Stand-in for the IntelliJ Platform API: the services plugin.xml registers, each made once on first use.
package com.intellij.openapi.components;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServiceContainer {
    private final String tag;
    private final Project project;
    private final Map<Class<?>, Object> made = new LinkedHashMap<>();

    /** tag is the plugin.xml element that registers these services; project is null for the application. */
    public ServiceContainer(String tag, Project project) {
        this.tag = tag;
        this.project = project;
    }

    public synchronized <T> T get(Class<T> type, boolean create) {
        Object s = made.get(type);
        if (s == null && create) {
            if (!PluginManagerCore.registered(tag, "serviceImplementation").contains(type.getName()))
                throw new IllegalStateException(type.getName() + " is not registered as " + tag);
            try {
                s = project == null ? type.getDeclaredConstructor().newInstance()
                        : type.getDeclaredConstructor(Project.class).newInstance(project);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
            made.put(type, s);
        }
        return type.cast(s);
    }

    public synchronized List<Object> created() { return new ArrayList<>(made.values()); }
}
