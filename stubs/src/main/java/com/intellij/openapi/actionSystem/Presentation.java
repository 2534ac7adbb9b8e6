// Stand-in for the IntelliJ Platform API: whether an action is shown and enabled.
package com.intellij.openapi.actionSystem;

public class Presentation {
    private boolean enabledAndVisible = true;

    public void setEnabledAndVisible(boolean b) { enabledAndVisible = b; }

    public boolean isEnabledAndVisible() { return enabledAndVisible; }
}
