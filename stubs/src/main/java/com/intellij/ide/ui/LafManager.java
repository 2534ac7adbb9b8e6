// Stand-in for the IntelliJ Platform API: the look-and-feel manager a listener is told about.
package com.intellij.ide.ui;

public final class LafManager {
    private static final LafManager INSTANCE = new LafManager();

    public static LafManager getInstance() { return INSTANCE; }
}
