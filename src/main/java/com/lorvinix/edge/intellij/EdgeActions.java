/*
 * Menu actions that control the local edge connection and feed editor content into the tool window
 * panel. Each action takes the project from the event. Slow work, such as network or process
 * calls, goes to a pooled thread so the click returns at once. Reconnect, Detach and GetExecutable
 * work through the project's EdgeRunner. Logout and CheckUpdate go through EdgeHttp and
 * EdgeUpdate. AskSelection and AskFile build a text prefix with rel() and pass it to attach(),
 * which posts an attach message to the project's panel and reveals the tool window.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonObject;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * 연결·로그아웃·업데이트 확인과 선택 영역/파일을 패널에 붙이는 메뉴 동작.
 */
public final class EdgeActions {
    /**
     * Holds only nested action classes, so it is never instantiated.
     */
    private EdgeActions() {
    }

    /** 백그라운드 스레드에서 update() 호출 */
    abstract static class Base extends AnAction implements DumbAware {
        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // BGT makes update() run on a background thread for every subclass, and DumbAware
            // keeps the actions available while the IDE is indexing.
            return ActionUpdateThread.BGT;
        }
    }

    public static final class Reconnect extends Base {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            if (project == null) return;
            // restart() runs on a pooled thread so the menu click returns immediately; without a
            // project the action does nothing.
            ApplicationManager.getApplication().executeOnPooledThread(() ->
                    EdgeProject.get(project).runner().restart());
        }
    }

    public static final class Detach extends Base {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            if (project == null) return;
            // Unlike Reconnect, stop() is called directly on the action's own thread, with the
            // message it is given.
            EdgeProject.get(project).runner().stop("로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다.");
        }
    }

    public static final class GetExecutable extends Base {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            if (project == null) return;
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    EdgeRunner runner = EdgeProject.get(project).runner();
                    // getExecutable() runs inside the pooled task; any exception it throws lands
                    // in the catch below and becomes an error notification.
                    String location = runner.getExecutable();
                    // With folder() null only a plain notice is shown; otherwise the notice
                    // carries an expiring action that restarts the runner on a pooled thread so
                    // the new file is used.
                    if (runner.folder() == null) {
                        EdgeProject.notify(project, "다운로드했습니다: " + location, false);
                        return;
                    }
                    Notification n = NotificationGroupManager.getInstance().getNotificationGroup("Cerebro Edge")
                            .createNotification(EdgeHttp.txt("다운로드했습니다: " + location
                                            + " 다시 연결하면 새 파일을 사용합니다.", 600),
                                    NotificationType.INFORMATION);
                    n.addAction(NotificationAction.createSimpleExpiring("다시 연결", () ->
                            ApplicationManager.getApplication().executeOnPooledThread(runner::restart)));
                    n.notify(project);
                } catch (Exception ex) {
                    EdgeProject.notify(project, EdgeHttp.txt(ex.getMessage(), 300), true);
                }
            });
        }
    }

    public static final class CheckUpdate extends Base {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            // Unlike the other actions, project may be null here; it is passed to EdgeUpdate.check
            // unchecked, with true as the second argument.
            ApplicationManager.getApplication().executeOnPooledThread(() -> EdgeUpdate.check(project, true));
        }
    }

    public static final class Logout extends Base {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                // The session is read before it is cleared so the logout request below can still
                // use its cookie and server.
                EdgeHttp.Session old = EdgeHttp.rawSession();
                EdgeHttp.clearSession("로그아웃했습니다");
                if (old != null) {
                    try {
                        // Best effort: with a 3-second timeout and swallowed exceptions, an
                        // unreachable server cannot block or fail the local logout.
                        EdgeHttp.send("POST", "/api/logout", "{}".getBytes(),
                                "application/json", old.cookie(), old.server(), null,
                                Duration.ofSeconds(3), EdgeHttp.LIMIT);
                    } catch (Exception ignored) {
                    }
                }
                for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                    if (p.isDisposed()) continue;
                    // getServiceIfCreated skips projects whose EdgeProject service was never created, so
                    // logging out never instantiates it.
                    EdgeProject service = p.getServiceIfCreated(EdgeProject.class);
                    if (service != null) service.reloadPanel();
                }
            });
        }
    }

    /**
     * Returns a project-relative path with forward slashes, or just the file name when there is no
     * base path, relativize throws (e.g. different roots), or the file lies outside the project:
     * base /home/p with /home/p/src/A.java gives src/A.java, while /tmp/x.txt gives
     * ../../tmp/x.txt, which starts with .. and becomes x.txt.
     */
    private static String rel(Project project, VirtualFile file) {
        String basePath = project.getBasePath();
        if (basePath == null) return file.getName();
        try {
            Path base = Paths.get(basePath);
            Path r = base.relativize(Paths.get(file.getPath()));
            return r.startsWith("..") ? file.getName() : r.toString().replace('\\', '/');
        } catch (Exception ignored) {
            return file.getName();
        }
    }

    private static void attach(Project project, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "attach");
        // Text longer than 20000 characters is cut to its first 20000 before posting.
        message.addProperty("text", text.length() > 20000 ? text.substring(0, 20000) : text);
        EdgeProject.get(project).post(message);
        ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("Cerebro Edge");
        // Only a hidden tool window is shown, so an already visible one keeps its current state.
        if (tw != null && !tw.isVisible()) tw.show();
    }

    public static final class AskSelection extends Base {
        @Override
        public void update(@NotNull AnActionEvent e) {
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            // The action is visible and enabled only when an editor has a non-empty selection.
            e.getPresentation().setEnabledAndVisible(e.getProject() != null && editor != null
                    && editor.getSelectionModel().hasSelection());
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
            if (project == null || editor == null || file == null) return;
            SelectionModel sel = editor.getSelectionModel();
            String text = sel.getSelectedText();
            if (text == null || text.isEmpty()) return;
            var doc = editor.getDocument();
            int startLine = doc.getLineNumber(sel.getSelectionStart()) + 1;
            int endLine = doc.getLineNumber(sel.getSelectionEnd()) + 1;
            String prefix = rel(project, file) + " " + startLine
                    + (endLine != startLine ? "-" + endLine : "") + "번째 줄:\n"
                    + text + "\n\n";
            attach(project, prefix);
        }
    }

    public static final class AskFile extends Base {
        @Override
        public void update(@NotNull AnActionEvent e) {
            VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
            // Directories are excluded; only a single file can be attached.
            e.getPresentation().setEnabledAndVisible(e.getProject() != null
                    && file != null && !file.isDirectory());
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Project project = e.getProject();
            VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
            if (project == null || file == null) return;
            // Sends only the relative path followed by a question phrase, not the file's contents.
            attach(project, rel(project, file) + " 파일에 대해: ");
        }
    }
}
