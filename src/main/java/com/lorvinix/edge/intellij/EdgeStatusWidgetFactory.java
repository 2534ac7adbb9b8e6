/*
 * Status-bar widget that shows EdgeProject's status text and tooltip, read again on every repaint
 * that EdgeProject.repaintStatus requests through ID. A click with no connected folder restarts
 * the runner in the background. Otherwise it opens a popup to show the tool window or detach, plus
 * a download entry when a new version is known. Runner and download actions run on pooled threads.
 */
package com.lorvinix.edge.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * 연결 상태 + 빠른 동작을 보여주는 상태바 위젯(Cerebro Edge)
 */
public final class EdgeStatusWidgetFactory implements StatusBarWidgetFactory {

    /**
     * Must match the ID that EdgeProject.repaintStatus passes to updateWidget, or status changes
     * will not redraw this widget.
     */
    static final String ID = "CerebroEdgeStatus";

    @Override public String getId() { return ID; }
    @Override public String getDisplayName() { return "Cerebro Edge"; }
    @Override public StatusBarWidget createWidget(Project project) { return new Widget(project); }

    /**
     * These labels are both the popup items and the keys that the chosen item is compared against
     * with equals.
     */
    private static final String OPEN = "대화 화면 열기", DETACH = "로컬 연결 해제",
            DOWNLOAD = "새 버전 다운로드 페이지 열기";

    private static final class Widget implements StatusBarWidget, StatusBarWidget.TextPresentation {
        private final Project project;
        Widget(Project project) { this.project = project; }

        @Override public String ID() { return ID; }
        @Override public WidgetPresentation getPresentation() { return this; }
        @Override public void install(StatusBar statusBar) {}
        @Override public void dispose() {}

        /**
         * Read each time the bar repaints, so it reflects the latest setStatus call and the update
         * badge.
         */
        @Override public String getText() { return EdgeProject.get(project).statusText(); }
        @Override public float getAlignment() { return Component.CENTER_ALIGNMENT; }
        @Override public String getTooltipText() { return EdgeProject.get(project).statusTip(); }

        @Override public Consumer<MouseEvent> getClickConsumer() {
            return e -> {
                EdgeRunner runner = EdgeProject.get(project).runner();
                // With no connected folder the click reconnects right away, and no popup is shown.
                if (runner.folder() == null) { pooled(runner::restart); return; } // 연결된 폴더가 없으면 다시 연결
                List<String> items = new ArrayList<>(List.of(OPEN, DETACH));
                // The download entry appears only while EdgeUpdate.available is non-null.
                if (EdgeUpdate.available != null) items.add(DOWNLOAD);
                JBPopupFactory.getInstance().createPopupChooserBuilder(items)
                        .setItemChosenCallback(c -> {
                            if (DETACH.equals(c)) pooled(() -> runner.stop("로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다."));
                            else if (DOWNLOAD.equals(c)) pooled(() -> EdgeUpdate.open("/site/download"));
                            else {
                                // Any choice other than detach or download, which means the open
                                // item, shows the tool window; nothing happens if it is not
                                // registered.
                                ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("Cerebro Edge");
                                if (tw != null) tw.show();
                            }
                        })
                        .createPopup().show(new RelativePoint(e));
            };
        }

        /**
         * Keeps runner and network work off the EDT that delivered the click.
         */
        private static void pooled(Runnable r) { ApplicationManager.getApplication().executeOnPooledThread(r); }
    }
}
