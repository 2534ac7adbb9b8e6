// Stand-in for the IntelliJ Platform API: a popup; shown as numbered items, picked by the host's `choose N`.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;
import stubs.Ui;

import java.util.List;
import java.util.function.IntConsumer;

public final class JBPopup {
    private static volatile JBPopup shown;
    private final List<?> items;
    private final IntConsumer pick;

    JBPopup(List<?> items, IntConsumer pick) {
        this.items = items;
        this.pick = pick;
    }

    public void show(RelativePoint where) {
        StringBuilder b = new StringBuilder("팝업:");
        for (int i = 0; i < items.size(); i++) b.append(" ").append(i).append(") ").append(items.get(i));
        shown = this;
        Ui.show(b.toString());
    }

    /** Picks item i of the popup on screen and closes it; false when none is open or i is out of range. */
    public static boolean choose(int i) {
        JBPopup p = shown;
        if (p == null || i < 0 || i >= p.items.size()) return false;
        shown = null;
        p.pick.accept(i);
        return true;
    }
}
