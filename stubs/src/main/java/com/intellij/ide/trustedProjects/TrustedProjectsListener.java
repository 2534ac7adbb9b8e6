// Stand-in for the IntelliJ Platform API: told on the application bus when a project becomes trusted.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface TrustedProjectsListener {
    Topic<TrustedProjectsListener> TOPIC = new Topic<>(TrustedProjectsListener.class);

    void onProjectTrusted(Project project);
}
