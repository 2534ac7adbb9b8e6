// Stand-in for the IntelliJ Platform API: where a popup shows.
package com.intellij.ui.awt;

import java.awt.event.MouseEvent;

public final class RelativePoint {
    private final MouseEvent event;

    public RelativePoint(MouseEvent event) { this.event = event; }

    public MouseEvent event() { return event; }
}
