// Stand-in for the IntelliJ Platform API: the one application of this run.
package com.intellij.openapi.application;

public final class ApplicationManager {
    private ApplicationManager() {}

    private static final Application APP = new Application();

    public static Application getApplication() { return APP; }
}
