/*
 * Manages one IDE project's local runner child process. start() passes a chain of gates in order:
 * JCEF debug port, project trust, project folder, server URL, session, consent, executable lookup
 * and server hash check, device relogin, and a runner-session cookie. Only then does it spawn
 * `edge connect` and write one JSON hello line to the child's stdin. Daemon threads drain stdout
 * and stderr; stdout lines are parsed as JSON events that update runnerId and mode and post
 * messages through the owner, while onExit clears the process and reports status. The gen counter
 * and the proc reference let start, stop and onExit detect a stop during a start, or a stale exit.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.ui.jcef.JBCefApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

/**
 * Runs one project's {@code edge connect} runner child process and keeps the
 * status line in step with it. {@link EdgeProject} orchestrates lifecycle events.
 */
final class EdgeRunner {
    private static final Logger LOG = Logger.getInstance(EdgeRunner.class);

    private final Project project;
    private final EdgeProject owner;

    /**
     * Holds the live child or null; non-null marks "connected or connecting", which start() checks
     * first and onExit clears with compareAndSet so that only the matching process is cleared.
     */
    private final AtomicReference<Process> proc = new AtomicReference<>();
    private volatile String folder;   // absolute path this runner is bound to
    private volatile String runnerId; // server-assigned runner id, from the attach handshake
    /**
     * Rendered through modeLabel inside status(), so it must be updated before status() is called.
     */
    private volatile String mode;     // last known run mode (server view)
    /**
     * Last key passed to status(); onExit reads "on" to decide whether to warn, and stop() reads
     * "starting" to decide whether to report a reason.
     */
    private volatile String state = "off";
    /**
     * True once a detach was requested or the runner reported "stopped"; it suppresses the
     * unexpected-stop warning in onExit.
     */
    private volatile boolean stopping;
    /** Set when the runner was stopped because the session ended. */
    private volatile boolean loggedOut;
    /**
     * Detail shown with the login status when the process exits after stopLoggedOut.
     */
    private volatile String loggedOutNote;

    /** Bumped by every stop; an in-flight start() abandons itself when the counter
     *  moves. */
    private final AtomicInteger gen = new AtomicInteger();

    EdgeRunner(Project project, EdgeProject owner) {
        this.project = project;
        this.owner = owner;
    }

    /**
     * Reports the bound folder only while a process is held; the folder field itself stays set
     * after the process exits.
     */
    String folder() {
        return proc.get() == null ? null : folder;
    }

    /** Server-assigned runner id from the attach handshake (null until attached). */
    String runnerId() {
        return runnerId;
    }

    /**
     * Records s as state, then maps it to a status-line title and tooltip through the owner.
     * detail replaces the default tooltip for "nofolder" and for the default branch, and is
     * prepended for "login". Any key not listed, including "off", takes the default branch.
     */
    private void status(String s, String detail) {
        state = s;
        String role = EdgeHttp.modeLabel(mode);
        switch (s) {
            case "on" -> owner.setStatus("Edge: 로컬 · " + role,
                    "연결한 폴더: " + folder + "\n실행 권한: " + role);
            case "starting" -> owner.setStatus("Edge: 연결 중", "로컬을 연결하고 있습니다");
            case "untrusted" -> owner.setStatus("Edge: 신뢰하지 않는 프로젝트",
                    "신뢰하지 않는 프로젝트라 로컬을 연결하지 않았습니다. 프로젝트를 신뢰하면 연결합니다.");
            case "nofolder" -> owner.setStatus("Edge: 프로젝트 폴더 없음",
                    detail != null ? detail : "열린 프로젝트에 폴더가 없어 서버 내 가상 실행 환경만 사용합니다.");
            case "login" -> owner.setStatus("Edge: 로그인 필요",
                    (detail != null ? detail + "\n" : "") + "도구 창에서 로그인하면 로컬을 연결합니다.");
            default -> owner.setStatus("Edge: 로컬 연결 안 됨",
                    detail != null ? detail : "로컬이 연결되어 있지 않습니다. 클릭하면 다시 연결합니다.");
        }
    }

    /** Attach automatically only when the user enabled it. */
    void autoConnect() {
        // With auto-connect off, only the status line changes; no process is started and no dialog
        // is shown.
        if (!EdgeSettings.get().getState().autoConnect) {
            status("off", "자동으로 연결하지 않게 설정되어 있습니다. 클릭하면 연결합니다.");
            return;
        }
        // reconnect=false, so the consent dialog can appear if this key has no consent yet.
        start(false);
    }

    /** A real JCEF remote-debugging port means another program could drive
     *  our IDE dialogs. */
    static boolean jcefDebugOpen() {
        // Any failure while querying JCEF, including missing classes, falls through to the
        // property and registry checks.
        try {
            Integer p = JBCefApp.isSupported() ? JBCefApp.getInstance().getRemoteDebuggingPort() : null;
            if (p != null && p > 0) return true;
        } catch (Throwable ignore) {
            // no JCEF in this context: fall back to the settings below
        }
        // Also true when the extra JCEF args mention a debugging port or the registry port is
        // positive; the registry default of -1 does not count.
        return System.getProperty("ide.browser.jcef.extra.args", "").contains("remote-debugging-port")
                || Registry.intValue("ide.browser.jcef.debug.port", -1) > 0;
    }

    /**
     * Process-wide flag, so the debug-port notification appears once per IDE session across all
     * projects, while the status line is set on every attempt.
     */
    private static final AtomicBoolean warnedDebug = new AtomicBoolean();

    /** Spawn the runner for this project. Called off the EDT. */
    synchronized void start(boolean reconnect) {
        if (proc.get() != null) return;
        // Cleared so that a later exit of this new process reports a plain stop instead of the
        // login note.
        loggedOut = false;
        int myGen = gen.get();
        // Another process driving our dialogs could approve commands before anything runs.
        if (jcefDebugOpen() && !Boolean.getBoolean("cerebro.edge.allowJcefDebug")) {
            status("off", "IDE 의 JCEF 원격 디버깅 포트가 열려 있어 로컬을 연결하지 않았습니다. "
                    + "같은 컴퓨터의 다른 프로그램이 대화 화면을 조작할 수 있습니다.");
            if (warnedDebug.compareAndSet(false, true)) {
                EdgeProject.notify(project, "IDE 의 JCEF 원격 디버깅 포트"
                        + "(ide.browser.jcef.debug.port 또는 --remote-debugging-port)가 열려 있어 로컬을 연결하지 "
                        + "않았습니다. 해당 설정을 비활성화하고 IDE 를 다시 시작하십시오.", true);
            }
            return;
        }
        // Never run an executable inside a project the user hasn't trusted.
        if (!TrustedProjects.isTrusted(project)) {
            status("untrusted", null);
            return;
        }
        // A project with no base path, or one that is not an existing directory, has nothing to
        // bind to.
        String cwd = project.getBasePath();
        if (cwd == null || !Files.isDirectory(Paths.get(cwd))) {
            status("nofolder", null);
            return;
        }
        String apiBase = EdgeHttp.serverUrl();
        if (apiBase == null) {
            status("off", "서버 주소를 설정(설정 > 도구 > Cerebro Edge)에 입력하십시오.");
            return;
        }
        // Consent, once per (project, server, account).
        EdgeHttp.Session s = EdgeHttp.session();
        // No session means nobody is logged in; the start ends in the login status.
        if (s == null) {
            status("login", null);
            return;
        }
        // The key combines server URL, user and folder, so changing any one of them asks again;
        // reconnects skip the dialog, as consent() shows.
        if (!consent(EdgeSettings.consentKey(apiBase, s.user(), cwd), cwd, reconnect)) {
            status("off", "이 프로젝트 폴더를 연결하지 않았습니다. 상태 표시줄을 눌러 연결할 수 있습니다.");
            return;
        }
        // findExe returns a path, null when nothing is available, or the sentinel "!changed" when
        // the stored download no longer matches its recorded hash.
        String exe = findExe();
        if ("!changed".equals(exe)) {
            status("off", "다운로드해 둔 실행 파일이 다운로드할 때와 달라 실행하지 않았습니다.");
            return;
        }
        if (exe == null) {
            // No executable yet: offer to download it or to set a path.
            int choice = ask(() -> Messages.showDialog(project,
                    "이 컴퓨터용 실행 파일 edge 가 없습니다. 서버("
                            + apiBase + ")의 다운로드 목록에서 다운로드하시겠습니까? "
                            + "다운로드한 뒤 해시를 표시하고 사용 여부를 다시 확인합니다.",
                    "Cerebro Edge", null,
                    new String[] {"다운로드", "경로 지정", "취소"}, 2, 2,
                    Messages.getQuestionIcon()));
            if (choice == 1) {
                // The settings dialog opens later on the EDT; start() does not wait for the user
                // to save a path and ends with status off.
                ApplicationManager.getApplication().invokeLater(() ->
                        ShowSettingsUtil.getInstance().showSettingsDialog(project, EdgeConfigurable.class));
                status("off", "실행 파일 경로를 설정하십시오.");
                return;
            }
            if (choice != 0) {
                status("off", "실행 파일 edge 가 없어 연결하지 않았습니다.");
                return;
            }
            try {
                // getExecutable shows its own hash review and throws when the user declines, so
                // declining lands in this catch.
                exe = getExecutable(apiBase);
            } catch (Exception e) {
                status("off", EdgeHttp.txt(e.getMessage(), 300));
                EdgeProject.notify(project, EdgeHttp.txt(e.getMessage(), 300), true);
                return;
            }
        }
        // A stored download is checked against the file the server publishes.
        exe = matchServerExe(exe, apiBase);
        if (exe == null) return;
        // If the user agrees to log in again for device registration, the session is cleared and
        // this start ends; the next start stops at the login gate.
        if (reloginForDevice(apiBase, s)) return;
        // A runner session cookie for this attach.
        String cookie;
        String user;
        try {
            // Requests a cookie for this attach; it reaches the child only through the hello line
            // on stdin, never through the command line.
            JsonObject j = EdgeHttp.api("POST", "/api/me/runner-session", "{}", apiBase);
            cookie = j.get("cookie").getAsString();
            user = j.has("user") ? j.get("user").getAsString() : "";
        } catch (EdgeHttp.ApiError e) {
            // A 401 means the session is no longer valid, so the status asks for login; other API
            // errors show their message trimmed to 300 characters.
            status(e.status == 401 ? "login" : "off", EdgeHttp.txt(e.getMessage(), 300));
            return;
        } catch (Exception e) {
            status("off", EdgeHttp.txt(e.getMessage(), 300));
            return;
        }
        // Checked after every network and dialog step: a stop() since myGen was taken, or a
        // changed server URL, abandons the attach before any process exists.
        if (gen.get() != myGen || !apiBase.equals(EdgeHttp.serverUrl())) {
            status("off", "연결하는 중에 연결을 해제했거나 서버 주소가 바뀌어 연결하지 않았습니다.");
            return;
        }

        String pm = EdgeSettings.get().mode();
        folder = cwd;
        // The settings value "allow" is shown as "allowlist" until the attached event reports the
        // server's mode; the raw pm still goes to --mode.
        mode = "allow".equals(pm) ? "allowlist" : pm;
        status("starting", null);

        Process p;
        try {
            // Arguments are separate strings, so a cwd containing spaces needs no quoting.
            p = new ProcessBuilder(exe, "connect", cwd, "--ide", "--mode", pm).start();
        } catch (Exception e) {
            status("off", "실행 파일을 실행하지 못했습니다: " + EdgeHttp.txt(e.getMessage(), 200));
            return;
        }
        // proc is published before the gen recheck, so a stop() from here on finds the process and
        // detaches it itself.
        proc.set(p);
        stopping = false;
        // A stop() between the last check and proc.set saw proc null and did nothing, so the new
        // process is detached here.
        if (gen.get() != myGen) { stopProc(p); status("off",
                "로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다."); return; } // stop() ran while proc was null
        // The hello is the first line the child reads: server URL, cookie, whether plain http is
        // allowed for this server, and the user name, which may be empty.
        JsonObject hello = new JsonObject();
        hello.addProperty("server", apiBase);
        hello.addProperty("cookie", cookie);
        hello.addProperty("insecure", EdgeSettings.get().httpAllowed(apiBase));
        hello.addProperty("user", user);
        writeLine(p, hello.toString());

        // Stdout is drained continuously on its own thread, which also handles every runner event.
        Thread out = new Thread(() -> readOut(p), "cerebro-edge-runner-out");
        out.setDaemon(true);
        out.start();
        // Stderr is only logged, line by line, until the child closes it.
        Thread err = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) LOG.info("edge: " + l);
            } catch (Exception ignore) {
            }
        }, "cerebro-edge-runner-err");
        err.setDaemon(true);
        err.start();
        // onExit runs asynchronously when the process ends, regardless of which path ended it.
        p.onExit().thenAccept(this::onExit);
    }

    /** Run {@code supplier} on the EDT (where the prompt dialog is allowed) and
     *  wait for its answer. */
    private static int ask(IntSupplier supplier) {
        // Preset to 2, the cancel index of the three-button dialogs; for two-button prompts any
        // value other than 0 also counts as declining.
        final int[] out = {2};
        // invokeAndWait blocks this background thread until the modal dialog closes, so the caller
        // receives the user's actual answer.
        ApplicationManager.getApplication().invokeAndWait(() -> out[0] = supplier.getAsInt());
        return out[0];
    }

    /** Asks once per consent key; a reconnect records consent without asking. */
    private boolean consent(String key, String cwd, boolean reconnect) {
        EdgeSettings set = EdgeSettings.get();
        // Once recorded, consent is not asked again for the same key.
        if (set.hasConsent(key)) return true;
        // A reconnect records consent without a dialog, so later non-reconnect starts with the
        // same key will not ask either.
        if (reconnect) {
            set.addConsent(key);
            return true;
        }
        int yes = ask(() -> Messages.showDialog(project,
                "이 프로젝트 폴더를 로컬 작업 환경으로 연결하시겠습니까?\n" + EdgeHttp.txt(cwd, 200)
                        + "\n연결하면 에이전트가 이 폴더의 파일을 읽고, 실행 권한("
                        + EdgeHttp.modeLabel(EdgeSettings.get().mode()) + ")에 따라 명령을 실행합니다.",
                "Cerebro Edge", null,
                new String[] {"연결", "취소"}, 1, 1, Messages.getQuestionIcon()));
        // Button 0 connects; cancel or closing records nothing, so the next start asks again.
        if (yes == 0) {
            set.addConsent(key);
            return true;
        }
        return false;
    }

    /** Location of the downloaded executable under the IDE system directory. */
    private static Path storedExe() {
        // Lives in the IDE system directory and is shared by all projects; Windows gets an .exe
        // suffix.
        return Paths.get(PathManager.getSystemPath(), "cerebro-edge", "bin",
                SystemInfo.isWindows ? "edge.exe" : "edge");
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the SHA-256 digest, the form stored in exeSha and compared with the
        // server's sha256 fields.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Resolve the local executable for the connect process.
     *   1. an explicit path in settings;
     *   2. the file downloaded earlier — but only when the hash recorded at
     *      download time still matches it ("!changed" = different file).
     * null = not available yet.
     */
    private String findExe() {
        // A configured path wins outright: if it is set but missing, the stored download is not
        // tried.
        String custom = EdgeSettings.get().getState().executable;
        if (custom != null && !custom.isBlank()) {
            // Surrounding spaces are trimmed for both the file check and the returned path.
            if (Files.isRegularFile(Paths.get(custom.trim()))) return custom.trim();
            EdgeProject.notify(project, "설정한 실행 파일이 없습니다: " + EdgeHttp.txt(custom, 200), true);
            return null;
        }
        Path stored = storedExe();
        if (!Files.isRegularFile(stored)) return null;
        // exeSha holds "path|hash", so a different stored path also fails to match; a missing
        // record is treated as empty and never matches.
        String record = EdgeSettings.get().getState().exeSha == null ? "" : EdgeSettings.get().getState().exeSha;
        try {
            // The whole file is read and hashed on every start; the record must equal the current
            // path, a "|", and the fresh hash.
            if (!record.equals(stored + "|" + sha256(Files.readAllBytes(stored)))) {
                EdgeProject.notify(project,
                        "다운로드해 둔 실행 파일 edge 가 다운로드할 때와 달라 실행하지 않았습니다. "
                                + "Tools > Cerebro Edge > edge 실행 파일 다운로드로 다시 다운로드하거나 경로를 직접 지정하십시오.",
                        true);
                return "!changed";
            }
        } catch (Exception e) {
            // A read or hash failure is treated like a changed file, but without a notification.
            return "!changed";
        }
        return stored.toString();
    }

    /** No notifications: the executable {@link #findExe} would resolve, or null. */
    private static String findExeQuiet() {
        // Same resolution as findExe, but a missing custom path or a changed download only yields
        // null, so static callers with no project can use it.
        String custom = EdgeSettings.get().getState().executable;
        if (custom != null && !custom.isBlank()) {
            return Files.isRegularFile(Paths.get(custom.trim())) ? custom.trim() : null;
        }
        Path stored = storedExe();
        if (!Files.isRegularFile(stored)) return null;
        String record = EdgeSettings.get().getState().exeSha == null ? "" : EdgeSettings.get().getState().exeSha;
        try {
            return record.equals(stored + "|" + sha256(Files.readAllBytes(stored)))
                    ? stored.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ask the runner binary for a device proof (`edge device proof`): stdin
     * {server,login_id,insecure,client} → stdout {"device":…} or
     * {"reason":…,"note":…}. A null device means no proof is available.
     */
    record Proof(JsonObject device, String reason, String note) {}

    static Proof deviceProof(String server, String loginId) throws Exception {
        // Default result: having no executable or failing to launch it both give reason no_exe
        // with an empty note.
        Proof out = new Proof(null, "no_exe", "");
        String exe = findExeQuiet();
        if (exe == null) return out;
        Process p;
        try {
            // Stderr is discarded so it cannot fill a pipe while this waits for the exit.
            p = new ProcessBuilder(exe, "device", "proof")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception e) {
            return out;
        }
        JsonObject req = new JsonObject();
        req.addProperty("server", server);
        req.addProperty("login_id", loginId);
        req.addProperty("insecure", EdgeSettings.get().httpAllowed(server));
        req.addProperty("client", "intellij");
        // Closing stdin after the single request line signals end of input to the child.
        try (var in = p.getOutputStream()) {
            in.write((req + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {
            // the exit code carries the verdict
        }
        // After fifteen seconds the child is killed and the caller gets an exception instead of a
        // Proof.
        if (!p.waitFor(15, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("단말 등록 확인 시간이 초과되었습니다. 다시 로그인하십시오.");
        }
        if (p.exitValue() == 2) return out; // exit code 2: no proof available
        JsonObject resp = null;
        try {
            // Reads at most 64 KiB of stdout after the exit and parses only the first line.
            String line = new String(p.getInputStream().readNBytes(64 * 1024),
                    StandardCharsets.UTF_8).split("\n", 2)[0];
            resp = JsonParser.parseString(line).getAsJsonObject();
        } catch (Exception ignore) {
            // defensive: treat as failure below
        }
        // Only exit 0 with parsable JSON yields a Proof; any other exit code except 2, or
        // unparsable output, falls through to the exception.
        if (p.exitValue() == 0 && resp != null) {
            if (resp.has("device") && resp.get("device").isJsonObject()) {
                // Only the four wire fields are passed on.
                JsonObject d = resp.getAsJsonObject("device");
                JsonObject clean = new JsonObject();
                // All four fields must be present and non-null; one missing field gives reason
                // no_key, and any other fields the runner sent are dropped.
                for (String k : new String[] {"public_key", "nonce", "signature", "label"}) {
                    String v = str(d, k);
                    if (v == null) return new Proof(null, "no_key", "");
                    clean.addProperty(k, v);
                }
                return new Proof(clean, "", "");
            }
            String reason = str(resp, "reason");
            String note = str(resp, "note");
            // A reply without a device object carries its own reason and note; missing values
            // default to no_key and an empty note.
            return new Proof(null, reason == null ? "no_key" : reason, note == null ? "" : note);
        }
        // The runner's error text becomes the exception message when present.
        String error = resp == null ? null : str(resp, "error");
        throw new IllegalStateException(error != null ? error
                : "단말 등록 확인에 실패했습니다.");
    }

    /**
     * Static, so the relogin prompt is offered at most once per IDE session across all projects,
     * whatever the answer.
     */
    private static final AtomicBoolean reloginAsked = new AtomicBoolean();
    /** sha256 the user chose to keep while it differed from the server's. */
    private static volatile String keptSha;

    /**
     * Returns true only when the user chose to log in again, and start() must then stop. Every
     * other path, including a failed /api/me call, returns false, so the attach continues with the
     * device-less session.
     */
    private boolean reloginForDevice(String server, EdgeHttp.Session s) {
        if (s.device() != null || reloginAsked.get()) return false;
        // Tri-state: null when the session does not know, in which case a "device" key in /api/me
        // means the server supports devices.
        Boolean deviceApi = s.deviceApi();
        // The session doesn't say whether the server supports devices: ask /api/me.
        if (deviceApi == null) {
            try {
                deviceApi = EdgeHttp.api("GET", "/api/me", null, server).has("device");
            } catch (Exception e) {
                return false;
            }
        }
        // compareAndSet claims the flag atomically so two projects starting together do not both
        // ask; the flag is set before asking, so declining also suppresses future prompts.
        if (!deviceApi || !reloginAsked.compareAndSet(false, true)) return false;
        int yes = ask(() -> Messages.showDialog(project,
                "단말 등록 없이 로그인한 세션입니다. 다시 로그인하면 이 컴퓨터가 단말로 등록됩니다.",
                "Cerebro Edge", null, new String[] {"다시 로그인", "나중에"}, 1, 1,
                Messages.getQuestionIcon()));
        if (yes == 0) {
            // Revoke the device-less session before logging in again.
            try {
                // The old cookie is passed explicitly because clearSession follows right after.
                EdgeHttp.send("POST", "/api/logout", "{}".getBytes(StandardCharsets.UTF_8),
                        "application/json", s.cookie(), server, null, null, EdgeHttp.LIMIT);
            } catch (Exception ignore) {
                // best-effort: the session may already be gone
            }
            EdgeHttp.clearSession("단말 등록을 위해 다시 로그인합니다.");
            // Tell every window that the session ended.
            JsonObject ev = new JsonObject();
            ev.addProperty("type", "session-ended");
            ev.addProperty("message", "단말 등록을 위해 다시 로그인합니다");
            EdgeProject.postAll(ev);
            return true;
        }
        return false;
    }

    /** Download the runner executable from the configured server; see {@link #getExecutable(String)}. */
    String getExecutable() throws Exception {
        // Uses the current server URL; a null URL makes getExecutable throw.
        return getExecutable(EdgeHttp.serverUrl());
    }

    private static String exeOs() {
        // Maps the platform to the manifest's os names; any other OS yields null, which
        // getExecutable rejects.
        return SystemInfo.isMac ? "macos"
                : SystemInfo.isLinux ? "linux" : SystemInfo.isWindows ? "windows" : null;
    }

    private static String exeArch() {
        String a = System.getProperty("os.arch", "");
        // Both ARM spellings become arm64 on macOS and aarch64 elsewhere, and amd64 or x86_64
        // become x86_64; for example "amd64" on Linux gives x86_64, while "x86" gives null.
        return (a.equals("aarch64") || a.equals("arm64"))
                ? (SystemInfo.isMac ? "arm64" : "aarch64")
                : (a.equals("amd64") || a.equals("x86_64")) ? "x86_64" : null;
    }

    /** The preferred {@code runner} client for {@code os}/{@code arch} from a
     *  /api/clients body (a musl build wins over an earlier match), or null. */
    private static JsonObject pickExe(JsonObject manifest, String os, String arch) {
        JsonObject pick = null;
        // A missing clients array is treated as empty, which gives null.
        for (JsonElement el : manifest.has("clients") ? manifest.getAsJsonArray("clients") : new JsonArray()) {
            JsonObject c = el.getAsJsonObject();
            String kind = str(c, "kind");
            // Entries without a kind are accepted; only an explicit non-runner kind is skipped.
            if (kind != null && !"runner".equals(kind)) continue;
            if (!Objects.equals(os, str(c, "os"))) continue;
            if (!Objects.equals(arch, str(c, "arch"))) continue;
            // The first match is kept unless a later match has musl in its target, so gnu, musl,
            // gnu picks musl, and among several musl entries the last wins. String.valueOf turns a
            // missing target into "null", which does not contain musl.
            if (pick == null || String.valueOf(str(c, "target")).contains("musl")) pick = c;
        }
        return pick;
    }

    private static boolean sumsMismatch(JsonObject client) {
        // An absent flag counts as no mismatch.
        return client.has("sums_mismatch") && client.get("sums_mismatch").getAsBoolean();
    }

    /**
     * When {@code exe} is the stored download, compares its hash with the runner
     * the server publishes and offers to download again when they differ. Keeping
     * the current file pins the server's hash so the question is not repeated.
     *
     * @return the executable to use, or null when the user declined every option.
     */
    private String matchServerExe(String exe, String server) {
        // Only the stored download is compared with the server; a custom path from settings is
        // returned as it is.
        if (!storedExe().toString().equals(exe)) return exe;
        String serverSha;
        String localSha;
        try {
            JsonObject picked = pickExe(EdgeHttp.api("GET", "/api/clients", null, server),
                    exeOs(), exeArch());
            // A missing entry or a sums mismatch leaves serverSha null, which skips the comparison
            // and keeps the file.
            serverSha = picked != null && !sumsMismatch(picked) ? str(picked, "sha256") : null;
            localSha = sha256(Files.readAllBytes(storedExe()));
        } catch (Exception e) {
            // Cannot confirm either way: keep the file the user already vetted.
            LOG.info("서버의 실행 파일과 비교하지 못했습니다: " + e.getMessage());
            return exe;
        }
        // The file is kept when the server gives no hash, when the hashes agree, or when the user
        // already kept this same server hash; a new server hash asks again.
        if (serverSha == null || serverSha.equals(localSha) || serverSha.equals(keptSha)) return exe;
        LOG.info("다운로드해 둔 실행 파일이 서버의 파일과 다릅니다: 받아 둔 것 "
                + localSha + ", 서버 " + serverSha);
        // The status is set first, so the line reads off even if the user cancels below.
        status("off", "다운로드해 둔 실행 파일이 서버의 파일과 다릅니다. 클릭하면 다시 묻습니다.");
        // Buttons: 0 download again, 1 keep the current file, 2 cancel; the default is download
        // again.
        int choice = ask(() -> Messages.showDialog(project,
                "다운로드해 둔 실행 파일 edge 가 서버(" + server
                        + ")의 파일과 다릅니다. 서버에서 다시 다운로드하십시오.",
                "Cerebro Edge", null,
                new String[] {"다시 다운로드", "지금 파일로 연결", "취소"}, 0, 0,
                Messages.getWarningIcon()));
        if (choice == 1) {
            keptSha = serverSha; // not asked again for this server hash
            return exe;
        }
        // Cancel or closing returns null, and start() returns with the status already off.
        if (choice != 0) return null;
        try {
            return getExecutable(server); // overwrites storedExe + record
        } catch (Exception e) {
            // Declining the hash review inside getExecutable also lands here, because it throws.
            status("off", EdgeHttp.txt(e.getMessage(), 300));
            EdgeProject.notify(project, EdgeHttp.txt(e.getMessage(), 300), true);
            return null;
        }
    }

    /** Writes the bytes to a .part file and moves it over the target atomically.
     *  On Windows a failed move renames the target aside to a .old file and
     *  tries once more; .old files are deleted before each replace. */
    private static void replaceExe(Path target, byte[] bytes) {
        // The .part file sits beside the target so the move stays on one file system and can be
        // atomic.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try {
            Files.createDirectories(target.getParent());
            // Opportunistic cleanup: retired images mustn't accumulate.
            try (var stale = Files.newDirectoryStream(target.getParent(), "*.old")) {
                for (Path old : stale) {
                    try {
                        Files.delete(old);
                    } catch (Exception ignore) {
                        // still open somewhere: the next download's sweep retries
                    }
                }
            }
            Files.write(part, bytes);
            // On POSIX the staged file is made executable before the move, so the target never
            // appears without the execute bit.
            if (!SystemInfo.isWindows) {
                Files.setPosixFilePermissions(part,
                        PosixFilePermissions.fromString("rwxr-xr-x"));
            }
            try {
                // Replaces the target in one step; on Windows this can fail while the old
                // executable is running.
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                if (!SystemInfo.isWindows) throw e;
                // The millisecond suffix keeps each retired name unique, for example
                // edge.exe.<millis>.old.
                Path old = target.resolveSibling(target.getFileName() + "." + System.currentTimeMillis() + ".old");
                // Moving the busy target aside frees its name for the second attempt.
                Files.move(target, old, StandardCopyOption.ATOMIC_MOVE);
                try {
                    Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e2) {
                    Files.move(old, target, StandardCopyOption.ATOMIC_MOVE); // put the busy one back
                    throw e2;
                }
            }
        } catch (Exception e) {
            // Every failure, including the rethrown ones, is logged and turned into one
            // user-facing exception.
            LOG.info("실행 파일을 바꾸지 못했습니다: " + e);
            throw new IllegalStateException("실행 파일 edge 를 바꾸지 못했습니다. "
                    + "로컬 연결을 해제한 뒤 다시 다운로드하십시오.");
        }
    }

    /**
     * Runs in order: platform check, server check, manifest lookup, download, hash check against
     * the manifest entry, user review, then file replacement and the path|hash record. Every
     * refusal throws IllegalStateException with a user-facing message, and nothing on disk changes
     * before the user accepts.
     */
    String getExecutable(String server) throws Exception {
        String os = exeOs();
        String arch = exeArch();
        if (os == null || arch == null) {
            throw new IllegalStateException("이 OS(" + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch", "")
                    + ")용 실행 파일은 없습니다");
        }

        // Manifest
        if (server == null) throw new IllegalStateException("서버 주소가 없습니다");
        // Downloads over plain http are refused unless the host is loopback.
        if (server.startsWith("http:") && !EdgeHttp.isLoopback(URI.create(server).getHost())) {
            throw new IllegalStateException("암호화되지 않은 http 서버에서는 플러그인이 실행 파일을 다운로드하지 "
                    + "않습니다. 관리자에게 받은 파일을 직접 저장하고 설정의 실행 파일 경로에 입력하십시오.");
        }
        JsonObject manifest = EdgeHttp.api("GET", "/api/clients", null, server);
        JsonObject client = pickExe(manifest, os, arch);
        if (client == null) {
            throw new IllegalStateException("서버의 다운로드 목록에 " + os + " " + arch
                    + " 용 파일이 없습니다. 관리자에게 문의하십시오.");
        }
        if (sumsMismatch(client)) {
            throw new IllegalStateException("서버 폴더의 SHA256SUMS 와 실제 파일의 해시가 달라 "
                    + "다운로드하지 않았습니다. 관리자에게 문의하십시오.");
        }

        // Download with a generous timeout.
        String file = str(client, "file");
        // The file name is URL-encoded as one path segment, so a slash or space (as %20, not the
        // form encoding's '+') in it stays inside that segment.
        EdgeHttp.Resp r = EdgeHttp.request("GET",
                "/api/clients/" + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20"), null, null,
                server, "*/*", Duration.ofMinutes(5), true, EdgeHttp.EXE_LIMIT);
        if (r.status() != 200) throw new IllegalStateException("서버가 " + r.status() + " 로 답했습니다");
        // The body is checked against the manifest's sha256 before any dialog, so a mismatching
        // file is never shown or stored.
        String sha = sha256(r.body());
        if (!sha.equals(str(client, "sha256"))) {
            throw new IllegalStateException("다운로드한 파일의 해시가 목록과 달라 사용하지 않았습니다.");
        }

        // Hash review: the user sees URL, name and hash before the file is used.
        String preview = "다운로드한 곳: " + server + "/api/clients/" + EdgeHttp.txt(file, 80)
                + "\nsha256: " + sha
                + "\n\n이 해시는 같은 서버가 준 값과 맞춘 것입니다. 서버가 바뀌었거나 중간에서 "
                + "바꿨으면 알 수 없습니다.\n코드 서명이 없습니다. 플러그인이 쓴 파일이라 macOS Gatekeeper·"
                + "Windows SmartScreen 검사를 거치지 않습니다.\n관리자가 제공한 해시와 일치하는지 "
                + "확인한 후 사용하십시오. 이 파일은 사용자 권한으로 실행됩니다.";
        // Index 0 accepts; cancel or closing throws, and the downloaded bytes are discarded.
        int choice = ask(() -> Messages.showDialog(project, preview,
                "다운로드한 실행 파일 edge 를 사용하시겠습니까?", null,
                new String[] {"이 파일 사용", "사용 안 함"}, 1, 1, Messages.getWarningIcon()));
        if (choice != 0) throw new IllegalStateException("다운로드한 실행 파일을 사용하지 않았습니다.");

        Path stored = storedExe();
        replaceExe(stored, r.body());
        // Recorded only after the replace succeeds; findExe compares this path|hash on every later
        // start.
        EdgeSettings.get().getState().exeSha = stored + "|" + sha;
        LOG.info("실행 파일을 다운로드했습니다: " + file + " sha256 " + sha + " -> " + stored);
        return stored.toString();
    }

    /**
     * Null for an absent key or JSON null; any other value is read with getAsString.
     */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * Errors are swallowed because a closed pipe means the process is gone; flush sends the line
     * to the child at once.
     */
    private static void writeLine(Process p, String s) {
        try {
            OutputStream out = p.getOutputStream();
            out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignore) {
            // pipe closed
        }
    }

    /**
     * Runs on the stdout thread until EOF. Non-JSON lines are logged, trimmed to 2000 characters,
     * and skipped; any throwable from onEvent is logged so later events keep flowing.
     */
    private void readOut(Process p) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                try {
                    JsonObject ev;
                    try {
                        ev = JsonParser.parseString(line).getAsJsonObject();
                    } catch (Exception e) {
                        LOG.info("edge: " + EdgeHttp.txt(line, 2000));
                        continue;
                    }
                    onEvent(ev, p);
                } catch (Throwable e) {
                    // A bad line must not take the reader down with it.
                    LOG.info("러너 줄을 처리하지 못했습니다: " + e);
                }
            }
        } catch (Exception ignore) {
            // process gone
        }
    }

    /**
     * Dispatches on the "event" field; events without one, or with an unknown name, are ignored.
     */
    private void onEvent(JsonObject ev, Process p) {
        String t = str(ev, "event");
        if (t == null) return;
        switch (t) {
            case "attached" -> {
                // attached sets runnerId even to null when the event lacks a runner; mode is
                // overwritten only when the event carries one.
                runnerId = str(ev, "runner");
                if (str(ev, "mode") != null) mode = str(ev, "mode");
                // The status goes on before the place message, which carries the runner id to the
                // owner.
                status("on", null);
                JsonObject place = new JsonObject();
                place.addProperty("type", "place");
                place.addProperty("runner", runnerId);
                owner.post(place);
                // A version mismatch only raises a non-error notification; the executable is not
                // replaced.
                if (ev.has("version_mismatch") && ev.get("version_mismatch").getAsBoolean()) {
                    EdgeProject.notify(project, "실행 파일 edge("
                            + EdgeHttp.txt(str(ev, "version"), 40) + ")와 서버("
                            + EdgeHttp.txt(str(ev, "server_version"), 40)
                            + ")의 버전이 다릅니다. 자동으로 바꾸지 않습니다. "
                            + "Tools > Cerebro Edge > edge 실행 파일 다운로드로 다시 다운로드할 수 있습니다.", false);
                }
            }
            case "rejoined" -> {
                // Same process, new runner id: tell the dialog about the move.
                String old = runnerId;
                // A rejoined event without a runner keeps the old id; runner-moved is posted only
                // when both ids exist and differ.
                if (str(ev, "runner") != null) runnerId = str(ev, "runner");
                if (old != null && runnerId != null && !old.equals(runnerId)) {
                    JsonObject moved = new JsonObject();
                    moved.addProperty("type", "runner-moved");
                    moved.addProperty("from", old);
                    moved.addProperty("to", runnerId);
                    owner.post(moved);
                }
            }
            case "say" -> LOG.info("edge: " + str(ev, "text"));
            // Marks the coming exit as expected, so onExit skips the unexpected-stop warning.
            case "stopped" -> stopping = true;
            case "error" -> EdgeProject.notify(project, "로컬 러너: "
                    + EdgeHttp.txt(str(ev, "text"), 300), true);
            default -> {
            }
        }
    }

    /** Process exited (disconnect or crash). */
    private void onExit(Process p) {
        // Read before status() below overwrites state.
        boolean wasOn = "on".equals(state);
        if (!proc.compareAndSet(p, null)) return; // already handled (or superseded by a new start)
        runnerId = null;
        // After stopLoggedOut the exit reports the login status with its note; otherwise it shows
        // the exit code.
        if (loggedOut) {
            status("login", loggedOutNote);
        } else {
            status("off", "러너가 중지되었습니다(종료 코드 " + p.exitValue()
                    + "). 클릭하면 다시 연결합니다.");
        }
        // Warns only when the runner was attached and the stop was not requested. The reconnect
        // action runs start(true) on a pooled thread because start can block on dialogs and HTTP.
        if (wasOn && !stopping) {
            Notification n = NotificationGroupManager.getInstance()
                    .getNotificationGroup("Cerebro Edge")
                    .createNotification(
                            "로컬 러너가 중지되었습니다. 진행 중인 대화는 안내와 함께 중지됩니다.",
                            NotificationType.WARNING);
            n.addAction(NotificationAction.createSimpleExpiring("다시 연결", () ->
                    ApplicationManager.getApplication().executeOnPooledThread(() -> start(true))));
            n.notify(project);
        }
        // Cleared for the next process; start() also clears it after spawning.
        stopping = false;
    }

    /** Disconnect or deactivate; never kills the process synchronously. */
    void stop(String reason) {
        // Bumping gen first makes an in-flight start() abandon itself at its next check, even when
        // no process exists yet.
        gen.incrementAndGet();
        Process p = proc.get();
        if (p != null) stopProc(p);
        // Report the reason when a process ran or a start was in progress.
        if (reason != null && (p != null || "starting".equals(state))) status("off", reason);
    }

    /**
     * The note and flag are set before stop so that onExit, which may run on another thread, sees
     * them. The login status is set here directly because stop(null) reports nothing.
     */
    void stopLoggedOut(String note) {
        loggedOutNote = note;
        loggedOut = true;
        stop(null);
        status("login", note);
    }

    private void stopProc(Process p) {
        // Set before detaching, so the exit is not treated as a crash.
        stopping = true;
        // Sends a detach request, then closes stdin as a second end-of-input signal.
        writeLine(p, "{\"detach\":true}");
        try {
            p.getOutputStream().close();
        } catch (Exception ignore) {
        }
        // The wait runs on a pooled thread; if the process has not exited after four seconds, it
        // is sent destroy().
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                if (!p.waitFor(4, TimeUnit.SECONDS)) p.destroy();
            } catch (InterruptedException ignore) {
            }
        });
    }

    /** Detach, wait up to six seconds for the process to exit, then start again. */
    void restart() {
        // Captured before stop() so this exact process can be waited on.
        Process p = proc.get();
        stop(null);
        if (p != null) {
            try {
                p.waitFor(6, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            // Clears proc only if it still holds the old process, in case onExit has not run yet,
            // so start(true) does not return early at its proc check.
            proc.compareAndSet(p, null);
        }
        // start(true) skips the consent dialog.
        start(true);
    }

    /**
     * Refresh the cached run mode from /api/runners; the status line is updated
     * only when the mode actually changed. Never starts or stops anything.
     */
    void refreshMode() {
        // Copied to a local so that an exit nulling runnerId mid-loop does not affect this pass.
        String id = runnerId;
        if (id == null) return;
        try {
            JsonObject list = EdgeHttp.api("GET", "/api/runners", null);
            for (JsonElement el : list.getAsJsonArray("runners")) {
                JsonObject r = el.getAsJsonObject();
                // Only the entry with this runner id counts; a missing or unchanged mode leaves
                // the status line untouched.
                if (id.equals(str(r, "id")) && str(r, "mode") != null && !str(r, "mode").equals(mode)) {
                    mode = str(r, "mode");
                    status("on", null);
                }
            }
        } catch (Exception ignored) {
            // transient (server unreachable / session gone) — keep the cached role
        }
    }
}
