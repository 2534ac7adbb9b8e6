// Stand-in for the IntelliJ Platform API: makes tool window tabs.
package com.intellij.ui.content;

import javax.swing.JComponent;

public final class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();

    public static ContentFactory getInstance() { return INSTANCE; }

    public Content createContent(JComponent component, String name, boolean lockable) { return new Content(component); }
}
