/*
 * Checks the server for a newer plugin release, publishes the result for the status display, and
 * offers a notification from which the release zip can be downloaded. start schedules check on the
 * shared scheduler. check queries the latest release, compares versions through parts and newer,
 * stores the outcome in available and repaints every open project's status. For a new version it
 * notifies only once per version unless the check was explicit; the last notified version persists
 * in PropertiesComponent across IDE sessions. show builds the notification, and its download
 * action runs on a pooled thread that fetches the file, verifies its size and SHA-256 and writes
 * it into the Downloads folder.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 플러그인 새 버전 확인 — 이미 알린 버전은 IDE의 PropertiesComponent에 기억한다. */
public final class EdgeUpdate {
    private EdgeUpdate() {}

    private static final Logger LOG = Logger.getInstance(EdgeUpdate.class);
    /** 내려받는 파일 이름. */
    static final String FILE = "edge-intellij.zip";
    /**
     * Makes start schedule only once per JVM, and also serves as the lock for the notified-version
     * bookkeeping in check.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private static final String NOTIFIED = "com.lorvinix.cerebro-edge.updateNotified";
    /**
     * Holds the newer version, cut by txt to 40, or null when none. It is written by whichever
     * thread runs check, hence volatile.
     */
    static volatile String available;

    static String current() {
        IdeaPluginDescriptor p = PluginManagerCore.getPlugin(PluginId.getId("com.lorvinix.cerebro-edge"));
        // Yields "" when the descriptor or its version is missing; parts("") fails to parse "" and
        // returns null, so newer then reports false.
        return p != null && p.getVersion() != null ? p.getVersion() : "";
    }

    /** 새 버전 확인 시작 — 15초 뒤 1번, 이후 6시간마다. */
    static void start() {
        if (!STARTED.compareAndSet(false, true)) return;
        // With a fixed delay, each check starts 6 hours (21600 s) after the previous one ends, so
        // a slow request never overlaps the next run; the first run starts after 15 s.
        AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay(() -> check(null, false), 15, 6 * 60 * 60, TimeUnit.SECONDS);
    }

    /** 버전을 숫자 배열로 — a.b.c.d, 앞의 v와 뒤의 -pre/+build는 떼어 낸다. */
    private static int[] parts(String v) {
        // For example, "v1.2.3-rc1" and "1.2.3+build.5" both reduce to "1.2.3", giving [1,2,3,0].
        // Missing components stay 0 and components past the fourth are ignored, but a non-numeric
        // one such as "1.x" makes the result null.
        String base = (v == null ? "" : v).trim().replaceFirst("^v", "").split("[-+]", 2)[0];
        String[] p = base.split("\\.");
        int[] nums = new int[4];
        for (int i = 0, n = Math.min(4, p.length); i < n; i++) {
            try {
                nums[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return nums;
    }

    /** after가 before보다 새 버전인지 — 알 수 없는 형식은 새 버전이 아니라고 본다. */
    static boolean newer(String before, String after) {
        int[] a = parts(before), b = parts(after);
        if (a == null || b == null) return false;
        for (int i = 0; i < 4; i++) {
            // The first differing component decides: 1.10.0 against 1.9.5 is newer because 10 > 9.
            if (a[i] != b[i]) return b[i] > a[i];
        }
        // 숫자가 같으면 pre-release(-rc 등)가 정식 버전보다 앞선다.
        return before.contains("-") && !after.contains("-");
    }

    private static String str(JsonObject o, String key) {
        // Returns null for a null object, a missing key or a JSON null, so callers may pass a null
        // release.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** 새 버전 확인. explicit이면 새 버전이 없거나 실패할 때도 알린다. */
    static void check(Project project, boolean explicit) {
        if (EdgeHttp.session() == null) {
            if (explicit) EdgeProject.notify(project, "로그인한 뒤에 업데이트를 확인합니다.", false);
            return;
        }
        String current = current();
        JsonObject data;
        try {
            // The version is URL-encoded so that a '+' from build metadata is not read as a space
            // in the query.
            data = EdgeHttp.api("GET", "/api/clients/latest?file=" + FILE + "&current="
                    + URLEncoder.encode(current, StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            // 자동 확인의 실패는 알리지 않는다.
            if (explicit) EdgeProject.notify(project,
                    "업데이트를 확인하지 못했습니다: " + EdgeHttp.txt(e.getMessage(), 300), true);
            return;
        }
        JsonObject release = data.has("release") && data.get("release").isJsonObject()
                ? data.getAsJsonObject("release") : null;
        String version = str(release, "version");
        boolean newer = release != null && version != null && newer(current, version);
        // Clearing available when nothing is newer removes the status indicator once the latest
        // version is installed.
        available = newer ? EdgeHttp.txt(version, 40) : null;
        // available is shared across the application, so every open project's status is repainted,
        // not just the caller's.
        for (Project p : ProjectManager.getInstance().getOpenProjects()) EdgeProject.get(p).repaintStatus();
        if (!newer) {
            if (explicit) EdgeProject.notify(project,
                    "지금 버전이 최신입니다. (" + EdgeHttp.txt(current, 40) + ")", false);
            return;
        }
        // 자동 확인은 이미 알린 버전을 다시 알리지 않는다 — 같은 버전은 한 번만 알린다.
        synchronized (STARTED) {
            var props = PropertiesComponent.getInstance();
            if (!explicit && version.equals(props.getValue(NOTIFIED))) return;
            props.setValue(NOTIFIED, version);
        }
        show(project, release, current, version);
    }

    private static void show(Project project, JsonObject release, String current, String version) {
        String notice = str(release, "notice");
        if (notice == null) notice = "Cerebro Edge 플러그인의 새 버전(" + version
                + ")이 있습니다. 현재 버전은 " + current + "입니다.";
        StringBuilder html = new StringBuilder(EdgeHttp.txt(notice, 300));
        // 주요 변경점 — 앞에서부터 최대 5개까지 붙인다.
        JsonArray changes = release.has("changes") && release.get("changes").isJsonArray()
                ? release.getAsJsonArray("changes") : new JsonArray();
        int shown = 0;
        for (JsonElement el : changes) {
            // Shows at most five rows and stops at the first element that is not an object.
            if (shown++ >= 5 || !el.isJsonObject()) break;
            JsonObject row = el.getAsJsonObject();
            html.append("<br>").append(EdgeHttp.txt(str(row, "label"), 20))
                    .append(": ").append(EdgeHttp.txt(str(row, "text"), 160));
        }
        Notification n = NotificationGroupManager.getInstance().getNotificationGroup("Cerebro Edge")
                .createNotification(html.toString(), NotificationType.INFORMATION);
        // 다운로드는 네트워크를 쓰므로 백그라운드 스레드에서 — EDT를 막지 않는다.
        n.addAction(NotificationAction.createSimpleExpiring("다운로드",
                () -> ApplicationManager.getApplication().executeOnPooledThread(
                        () -> download(project, release, version))));
        n.addAction(NotificationAction.createSimple("다운로드 페이지 열기", () -> open("/site/download")));
        n.addAction(NotificationAction.createSimple("바뀐 점 보기", () -> open("/site/updates")));
        n.addAction(NotificationAction.createSimpleExpiring("나중에", () -> {}));
        n.notify(project);
        LOG.info(html.toString().replace("<br>", " "));
    }

    /**
     * Does nothing when no server address is known.
     */
    static void open(String path) {
        String server = EdgeHttp.serverUrl();
        if (server != null) BrowserUtil.browse(server + path);
    }

    /** 설치 파일을 내려받는다 — SHA-256을 서버 값과 대조하고, 설치 방법을 알린다. */
    private static void download(Project project, JsonObject release, String version) {
        try {
            String server = EdgeHttp.serverUrl();
            if (server == null) throw new IllegalStateException("서버 주소가 없습니다");
            // Plain http is refused unless the host is loopback.
            if (server.startsWith("http:") && !EdgeHttp.isLoopback(URI.create(server).getHost()))
                throw new IllegalStateException(
                        "암호화되지 않은 http 서버에서는 플러그인이 파일을 다운로드하지 않습니다. "
                                + "서버의 다운로드 페이지에서 받으십시오.");
            String file = str(release, "file");
            String sha = str(release, "sha256");
            // When size is absent it stays -1, so the length comparison below never matches and
            // such a release is always rejected.
            long size = release.has("size") ? release.get("size").getAsLong() : -1;
            // 무결성 확인의 기준이 없는 파일은 받지 않는다 — 서버가 SHA-256을 못 주면 중단.
            if (!FILE.equals(file) || sha == null || !sha.matches("[0-9a-fA-F]{64}"))
                throw new IllegalStateException("서버가 SHA-256 값을 제공하지 않았거나 파일 이름이 달라 다운로드하지 않았습니다.");
            // 설치 파일은 시간 제한을 넓혀 받는다.
            var bin = EdgeHttp.request("GET", "/api/clients/" + file, null, null, server,
                    "*/*", Duration.ofMinutes(5), true, EdgeHttp.EXE_LIMIT);
            if (bin.status() != 200) throw new IllegalStateException("서버가 " + bin.status() + " 로 답했습니다");
            // 서버가 알려 준 크기·SHA-256과 받은 파일을 대조한다.
            String got = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bin.body()));
            if (bin.body().length != size || !got.equalsIgnoreCase(sha))
                throw new IllegalStateException("다운로드한 파일의 SHA-256 이 서버가 알려 준 값과 달라 저장하지 않았습니다.");
            Path home = Paths.get(System.getProperty("user.home"));
            Path downloads = Files.isDirectory(home.resolve("Downloads")) ? home.resolve("Downloads") : home;
            // Only characters from [0-9A-Za-z.+-] survive, so a version such as "1.4.0/x" becomes
            // "1.4.0x" and cannot add a path separator.
            Path target = downloads.resolve("edge-intellij-"
                    + version.replaceAll("[^0-9A-Za-z.+-]", "") + ".zip");
            // .part를 거쳐 move — 다른 프로세스에 부분 파일을 노출하지 않는다.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            Files.write(part, bin.body());
            // REPLACE_EXISTING overwrites an earlier download of the same version.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            String install = str(release, "install");
            if (install == null) install = "설정(Settings) > 플러그인(Plugins) > 톱니바퀴 > 디스크에서 플러그인 설치(Install Plugin from Disk)에서 이 파일을 선택한 뒤 IDE 를 다시 시작합니다.";
            Notification n = NotificationGroupManager.getInstance().getNotificationGroup("Cerebro Edge")
                    .createNotification(EdgeHttp.txt("다운로드했습니다: " + target + " (SHA-256 확인)", 600)
                            + "<br>" + EdgeHttp.txt(install.replace(">", "›"), 400),
                    NotificationType.INFORMATION);
            n.addAction(NotificationAction.createSimpleExpiring("플러그인 설정 열기", () ->
                    ShowSettingsUtil.getInstance()
                            .showSettingsDialog(project, "Plugins")));
            n.notify(project);
            LOG.info("업데이트 파일을 다운로드했습니다: " + target + " sha256 " + got);
        } catch (Exception e) {
            // Every failure, including the IllegalStateException checks above, ends in this single
            // error notification, with the message cut to 300.
            EdgeProject.notify(project,
                    "업데이트 파일을 다운로드하지 못했습니다: " + EdgeHttp.txt(e.getMessage(), 300), true);
        }
    }
}
