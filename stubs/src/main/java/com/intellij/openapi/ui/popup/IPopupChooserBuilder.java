// Stand-in for the IntelliJ Platform API: builds a popup of items and what happens on a choice.
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

import java.util.List;

public final class IPopupChooserBuilder<T> {
    private final List<? extends T> items;
    private Consumer<? super T> chosen = t -> {};

    IPopupChooserBuilder(List<? extends T> items) { this.items = items; }

    public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        chosen = callback;
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup(items, i -> chosen.consume(items.get(i)));
    }
}
