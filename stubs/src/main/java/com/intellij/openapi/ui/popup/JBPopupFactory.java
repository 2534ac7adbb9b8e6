// Stand-in for the IntelliJ Platform API: makes a chooser popup.
package com.intellij.openapi.ui.popup;

import java.util.List;

public final class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() { return INSTANCE; }

    public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
        return new IPopupChooserBuilder<>(items);
    }
}
