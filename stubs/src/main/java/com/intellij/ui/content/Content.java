// Stand-in for the IntelliJ Platform API: one tab of a tool window; disposing it disposes its disposer.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

public final class Content implements Disposable {
    private final JComponent component;

    Content(JComponent component) { this.component = component; }

    public JComponent getComponent() { return component; }

    public void setDisposer(Disposable disposer) { Disposer.register(this, disposer); }

    @Override
    public void dispose() {}
}
