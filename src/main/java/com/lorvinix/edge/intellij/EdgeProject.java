/*
 * Keeps the per-project edge connection state: the runner, the chat panel that receives JSON
 * messages, and the status-bar text and tooltip. Messages go through post, and while no panel is
 * set only "attach" messages are queued; setPanel later delivers them in arrival order. Static
 * helpers send a message or a logout to every open project whose service already exists.
 * openInEditor checks a requested path against the runner's connected folder and reads the file,
 * then switches to the EDT, where showInTextEditor opens either the real file or a read-only
 * plain-text copy. dispose stops the runner when the project closes.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonObject;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.testFramework.LightVirtualFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * 프로젝트 레벨 서비스 — 러너·패널·상태 문구를 보관한다. 프로젝트마다 독립 연결.
 */
public final class EdgeProject implements Disposable {

    private final Project project;
    private final EdgeRunner runner;
    /**
     * Written by setPanel and read by post from other threads, so readers copy it into a local
     * before checking it.
     */
    private volatile EdgePanel panel;
    private volatile String statusText = "Edge: 로컬 연결 안 됨"; // 연결 전 기본 문구
    private volatile String statusTip = ""; // 위젯 호버 툴팁
    /**
     * Becomes true when the no-server warning is shown and goes back to false only through the
     * notification's settings action.
     */
    private final AtomicBoolean warnedNoServer = new AtomicBoolean();
    /**
     * Holds "attach" messages that arrive before a panel exists; post keeps it at five entries or
     * fewer.
     */
    private final ConcurrentLinkedQueue<JsonObject> pending = new ConcurrentLinkedQueue<>();

    public EdgeProject(Project project) {
        this.project = project;
        this.runner = new EdgeRunner(project, this);
    }

    public static EdgeProject get(Project project) {
        return project.getService(EdgeProject.class);
    }

    EdgeRunner runner() {
        return runner;
    }

    /**
     * Drains the queue into the new panel in FIFO order. Passing null only clears the panel, and
     * later attach messages queue up again.
     */
    void setPanel(EdgePanel panel) {
        this.panel = panel;
        if (panel != null) {
            JsonObject m;
            while ((m = pending.poll()) != null) {
                panel.post(m);
            }
        }
    }

    EdgePanel panel() {
        return panel;
    }

    /** 이 프로젝트로 전송. 패널이 없으면 attach 메시지만 큐에 보존(최대 5개). */
    void post(JsonObject msg) {
        // Reads the volatile field once, so a concurrent setPanel(null) cannot clear it between
        // the null check and the call.
        EdgePanel p = panel;
        if (p != null) {
            p.post(msg);
        } else if (msg.has("type") && "attach".equals(msg.get("type").getAsString())) {
            // Every other message type is dropped while no panel exists. With six queued attach
            // messages the oldest is polled off, leaving the newest five.
            pending.add(msg);
            while (pending.size() > 5) pending.poll();
            // A panel set meanwhile may have drained the queue before this add, so drain again.
            for (JsonObject m; (p = panel) != null && (m = pending.poll()) != null; ) p.post(m);
        }
    }

    /** 열린 프로젝트 중 서비스가 이미 생성된 모든 곳으로 전송. */
    static void postAll(JsonObject msg) {
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p.isDisposed()) continue;
            // getServiceIfCreated skips projects that never created this service instead of
            // creating one just to deliver a message.
            EdgeProject service = p.getServiceIfCreated(EdgeProject.class);
            if (service != null) service.post(msg);
        }
    }

    /** 열린 모든 프로젝트의 러너를 로그아웃 사유와 함께 종료. */
    static void stopAllRunners(String reason) {
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p.isDisposed()) continue;
            EdgeProject service = p.getServiceIfCreated(EdgeProject.class);
            // Only runners of projects whose service already exists are stopped, and each gets the
            // same reason.
            if (service != null) service.runner.stopLoggedOut(reason);
        }
    }

    /** 이 프로젝트의 패널을 EDT 에서 재로드. */
    void reloadPanel() {
        EdgePanel p = panel;
        // Does nothing when no panel is attached. Otherwise the reload is queued for the EDT and
        // this call returns immediately.
        if (p != null) ApplicationManager.getApplication().invokeLater(p::reload);
    }

    /** 상태바 텍스트 — 러너 상태 + (알려진 경우) 새 버전 배지. */
    String statusText() {
        String v = EdgeUpdate.available;
        // When EdgeUpdate.available holds a version string, it is appended after the runner's text
        // with a " · 새 버전 " separator. When it is null, the text is shown unchanged.
        return v == null ? statusText : statusText + " · 새 버전 " + v;
    }

    String statusTip() {
        return statusTip;
    }

    /** 어느 스레드에서든 호출 가능 — 필드를 set 한 뒤 상태바 갱신. */
    void setStatus(String text, String tip) {
        this.statusText = text;
        // A null tip is stored as an empty string, so statusTip never returns null.
        this.statusTip = tip == null ? "" : tip;
        repaintStatus();
    }

    /** EDT 에서 이 프로젝트의 상태바 위젯 갱신. */
    void repaintStatus() {
        // Runs later on the EDT and exits if the project closed in the meantime. updateWidget
        // makes the widget re-read statusText and statusTip.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (project.isDisposed()) return;
            StatusBar sb = WindowManager.getInstance().getStatusBar(project);
            if (sb != null) sb.updateWidget(EdgeStatusWidgetFactory.ID);
        });
    }

    /** 로그인 후: 열린 모든 프로젝트에서 백그라운드로 자동 연결. */
    void afterLogin() {
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p.isDisposed()) continue;
            // Unlike postAll, this uses get, which creates the service if needed. Each project's
            // autoConnect runs on its own pooled thread, so one slow connect does not delay the
            // others.
            EdgeProject service = EdgeProject.get(p);
            ApplicationManager.getApplication().executeOnPooledThread(() -> service.runner.autoConnect());
        }
    }

    /** 서버 주소가 없거나 쓸 수 없다는 경고를 한 번만 표시. '설정 열기'를 누르면 다시 경고할 수 있다. */
    void notifyNoServer() {
        // compareAndSet lets exactly one caller through; later calls return silently until the
        // flag is reset.
        if (!warnedNoServer.compareAndSet(false, true)) return;
        Notification n = NotificationGroupManager.getInstance().getNotificationGroup("Cerebro Edge").createNotification("Cerebro Edge 서버 주소가 없거나 사용할 수 없습니다(설정 > 도구 > Cerebro Edge. 이 컴퓨터가 아닌 http 는 'http 서버 허락').", NotificationType.WARNING);
        n.addAction(NotificationAction.createSimpleExpiring("설정 열기", () -> {
            // The flag is cleared before the settings dialog opens, so a later failure shows the
            // warning again.
            warnedNoServer.set(false);
            ShowSettingsUtil.getInstance().showSettingsDialog(project, EdgeConfigurable.class);
        }));
        n.notify(project);
    }

    static void notify(Project p, String text, boolean error) {
        // The text goes through EdgeHttp.txt with a limit of 600. error chooses between ERROR and
        // INFORMATION notifications.
        NotificationGroupManager.getInstance().getNotificationGroup("Cerebro Edge").createNotification(EdgeHttp.txt(text, 600), error ? NotificationType.ERROR : NotificationType.INFORMATION).notify(p);
    }

    static void notifyApp(String text, boolean error) {
        // Passes a null project, so the notification is not tied to any project.
        notify(null, text, error);
    }

    /**
     * UNC/네트워크 경로, 드라이브 상대 경로(C:foo), 제어문자가 든 경로를 거부한다.
     */
    private static final Pattern NETWORKISH = Pattern.compile(
            "^([\\\\/]{2}|[A-Za-z]:[^\\\\/]|.*[\\x00-\\x1f])");
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, compared against Files.size before the file is read.
     */
    private static final long MAX_TEXT = 5L * 1024 * 1024;

    /**
     * The pattern rejects paths that start with two slashes or backslashes, a drive letter
     * followed by a non-separator, or any path containing a control character. Null or empty input
     * returns silently; other rejected input gets a notice.
     */
    void openInEditor(String file, int line) {
        // 네트워크/UNC/제어문자 경로 = 즉시 거부
        if (file == null || file.isEmpty() || file.length() > 4096
                || NETWORKISH.matcher(file).find()) {
            if (file != null && !file.isEmpty()) notify(project, "프로젝트 폴더 밖의 파일은 열지 않습니다.", false);
            return;
        }
        // Without a connected folder there is no root to check against, so nothing is opened.
        String folder = runner.folder();
        if (folder == null) {
            notify(project, "로컬로 연결한 프로젝트 폴더가 없어 편집기에서 열 수 없습니다.", false);
            return;
        }
        try {
            Path root = Paths.get(folder).toAbsolutePath().normalize();
            // toRealPath resolves symlinks in the root and throws if the folder is gone; the outer
            // catch reports that failure.
            Path rootReal = root.toRealPath();
            Path p = Paths.get(file);
            // A relative path is resolved against the real root, while an absolute path is only
            // normalized. For example, root /work/proj with "../x" gives /work/x, which is outside
            // the root and rejected.
            Path resolved = (p.isAbsolute() ? p.normalize()
                    : rootReal.resolve(p).normalize());
            // 절대 경로도 반드시 루트 아래여야 함(/etc/passwd, C:\Windows\win.ini 거부)
            if (p.isAbsolute() && !(resolved.startsWith(root) || resolved.startsWith(rootReal))) resolved = null;
            else if (!p.isAbsolute() && !resolved.startsWith(rootReal)) resolved = null;
            // Also rejects a path equal to the root itself, such as "." or the folder's own
            // absolute path.
            if (resolved == null || resolved.equals(rootReal) || resolved.equals(root)) {
                notify(project, "프로젝트 폴더 밖의 파일은 열지 않습니다.", false);
                return;
            }
            // 심볼릭 링크를 해석한 실제 경로도 루트 아래 — 심링크로 밖 파일을 가리키는 것 차단
            Path realFile;
            // toRealPath throws when the file does not exist, and that case gets the "file not
            // found" notice.
            try { realFile = resolved.toRealPath(); } catch (Exception e) {
                notify(project, "프로젝트 폴더에 그 파일이 없습니다: " + EdgeHttp.txt(file, 200), false); return;
            }
            // After symlinks are resolved, the target must lie strictly below the real root and be
            // a regular file. This catches a link inside the folder that points outside it, and
            // also rejects directories.
            if (!(realFile.startsWith(rootReal) && !realFile.equals(rootReal))
                    || !Files.isRegularFile(realFile)) {
                notify(project, "프로젝트 폴더 밖의 파일은 열지 않습니다.", false);
                return;
            }
            // The size is checked before readAllBytes, so oversized files are never loaded into
            // memory.
            if (Files.size(realFile) > MAX_TEXT) {
                notify(project, "너무 커서 열지 않습니다(5MB 넘음): " + EdgeHttp.txt(file, 200), false);
                return;
            }
            byte[] raw = Files.readAllBytes(realFile);
            // Only the first 8192 bytes are scanned, and any zero byte marks the file as binary.
            for (int i = 0; i < Math.min(raw.length, 8192); i++)
                if (raw[i] == 0) {
                    notify(project, "글 파일이 아니라 열지 않습니다: " + EdgeHttp.txt(file, 200), false);
                    return;
                }
            // UTF-8 로 읽은 내용과 줄 번호를 들고 EDT 에서 편집기로 연다
            final int ln = Math.max(1, Math.min(line, 10000000));
            // new String replaces malformed UTF-8 sequences instead of throwing.
            final String text = new String(raw, StandardCharsets.UTF_8);
            ApplicationManager.getApplication().invokeLater(() -> {
                if (project.isDisposed()) return;
                // Looks up the symlink-resolved path, not the requested one. A null result ends
                // the request without a notice.
                VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(realFile);
                if (vf == null) return;
                showInTextEditor(vf, text, ln, file);
            });
        } catch (Exception e) {
            // Covers I/O and path errors from every step above, reporting a message limited to 200
            // through EdgeHttp.txt.
            notify(project, "열지 못했습니다: " + EdgeHttp.txt(e.getMessage(), 200), false);
        }
    }

    /**
     * 검증된 파일을 텍스트 편집기로 연다. 알려진 형식이고 텍스트 편집기만 있으면 원본을 열되
     * 네이티브/이진 형식은 거부한다. 그 밖에는 네이티브 형식만 거부하고, 읽어 둔 UTF-8 내용을
     * 읽기 전용 일반 텍스트 가상 파일로 연다.
     */
    private void showInTextEditor(VirtualFile vf, String text, int ln, String file) {
        FileType ft = vf.getFileType();
        VirtualFile open;
        // Takes the first branch only for a recognised file type whose every editor provider is
        // the text editor. Unknown types, or types with other editors, go to the plain-text copy
        // instead.
        if (!(ft instanceof UnknownFileType) && textOnly(vf)) {
            if (ft instanceof INativeFileType || ft.isBinary()) {
                notify(project, "글 파일이 아니라 열지 않습니다: " + EdgeHttp.txt(file, 200), false);
                return;
            }
            open = vf;
        } else {
            // 네이티브 파일 형식이면 거부
            if (ft instanceof INativeFileType) {
                notify(project, "글 파일이 아니라 열지 않습니다: " + EdgeHttp.txt(file, 200), false);
                return;
            }
            // 나머지는 읽어 둔 내용을 일반 텍스트로 표시
            LightVirtualFile lv = new LightVirtualFile(vf.getName(),
                    PlainTextFileType.INSTANCE, text);
            lv.setWritable(false);
            // Even the plain-text copy is refused if the platform would offer it any editor other
            // than the text editor.
            if (!textOnly(lv)) {
                notify(project, "글 편집기로 열 수 없는 형식이라 열지 않습니다: " + EdgeHttp.txt(file, 200), false);
                return;
            }
            open = lv;
        }
        // The descriptor's line is zero-based, so ln − 1 moves the caret to the requested line at
        // column 0; true gives the editor focus.
        FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, open, ln - 1, 0), true);
    }

    /**
     * Returns false for an empty provider list and true only when every provider reports the
     * "text-editor" type id.
     */
    private boolean textOnly(VirtualFile vf) {
        List<FileEditorProvider> prov =
                FileEditorProviderManager.getInstance()
                        .getProviderList(project, vf);
        if (prov.isEmpty()) return false;
        for (FileEditorProvider p : prov)
            if (!"text-editor".equals(p.getEditorTypeId())) return false;
        return true;
    }

    /** 프로젝트가 닫히면 러너 종료. */
    @Override
    public void dispose() {
        // stop receives a null reason, unlike the explicit detach and logout paths.
        runner.stop(null);
    }
}
