// Stand-in for the IntelliJ Platform API: a project's status bar; a widget update prints its text and tooltip.
package com.intellij.openapi.wm;

import stubs.Ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatusBar {
    private final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();

    public void addWidget(StatusBarWidget w) {
        widgets.put(w.ID(), w);
        w.install(this);
    }

    public StatusBarWidget getWidget(String id) { return widgets.get(id); }

    public void updateWidget(String id) {
        if (widgets.get(id) != null && widgets.get(id).getPresentation() instanceof StatusBarWidget.TextPresentation t)
            Ui.show("상태 표시줄: " + t.getText() + " | " + t.getTooltipText());
    }
}
