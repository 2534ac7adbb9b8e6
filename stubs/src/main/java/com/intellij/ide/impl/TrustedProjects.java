// Stand-in for the IntelliJ Platform API: whether the user trusts a project.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;

public final class TrustedProjects {
    private TrustedProjects() {}

    public static boolean isTrusted(Project project) { return project.isTrusted(); }
}
