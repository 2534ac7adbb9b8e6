/*
 * Drives the plugin through the Ide harness into the refusal and error branches. These cover
 * runner gates, stored-executable checks, device-proof results, limits on opening files, checks on
 * the panel's document, the fallback when JCEF is off, checks on update downloads, and the page
 * bridge's allowlist and 401 handling. Each test holds its Ide in try-with-resources. Its close()
 * stops the host and server, kills child processes, and resets settings, session and update state,
 * so tests do not leak into each other. A mark() before an action makes the following awaits look
 * only at lines shown after it.
 */
package com.lorvinix.edge.intellij;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.notification.Notification;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.jcef.JBCefBrowser;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The branches and error paths the jobs rest on that the job tests do not take. */
class BranchesTest {
    @Test
    void runnerGatesStopBeforeAnythingRuns() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            // A JCEF remote-debugging port in the system properties makes Reconnect refuse with an
            // error notice. The finally clears the property so the later steps and other tests run
            // without it.
            System.setProperty("ide.browser.jcef.debug.port", "9222");
            try {
                ide.cmd("action Reconnect");
                ide.await("상태 표시줄: Edge: 로컬 연결 안 됨 | IDE 의 JCEF 원격 디버깅 포트가 열려 있어");
                ide.await("알림 ERROR: IDE 의 JCEF 원격 디버깅 포트");
            } finally {
                System.clearProperty("ide.browser.jcef.debug.port");
            }
            // Declining the consent dialog leaves the folder unconnected, which the next notice
            // reports.
            ide.loginWithoutConnecting();
            ide.await("이 프로젝트 폴더를 연결하지 않았습니다. 상태 표시줄을 눌러 연결할 수 있습니다.");
            // With the project folder deleted, the next Reconnect stops at the missing-folder
            // gate.
            Files.delete(ide.folder);
            ide.cmd("action Reconnect");
            ide.await("상태 표시줄: Edge: 프로젝트 폴더 없음");
            // None of the gates reached the server, because no runner registration was ever
            // posted.
            assertFalse(ide.server.seen.stream().anyMatch(s -> s.startsWith("POST /api/runners")));
        }
    }

    @Test
    void storedExecutableIsRefusedWhenChangedAndAskedAboutWhenTheServersDiffers() throws Exception {
        try (Ide ide = new Ide().server().exe()) {
            // autoConnect is off so the login starts no connect of its own, and every dialog below
            // comes from a Reconnect.
            EdgeSettings.get().getState().autoConnect = false;
            ide.open(true).cmd("toolwindow");
            ide.login(1, "pw1234");
            // An empty exe setting makes Reconnect offer to download edge. Answering 0 to both
            // dialogs downloads it into the system path that Ide set and connects with it.
            ide.cmd("settings exe=", "action Reconnect");
            ide.answer("이 컴퓨터용 실행 파일 edge 가 없습니다.", "0");
            ide.answer("대화 상자 [다운로드한 실행 파일 edge 를 사용하시겠습니까?]", "0");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            Path stored = ide.dir.resolve("system/cerebro-edge/bin/edge");
            Path served = ide.data.resolve("edge");
            ide.cmd("action Detach");
            // Appending to the served file makes it differ from the stored copy, so the next
            // Reconnect asks what to do. Answer 2 cancels and leaves the folder unconnected, and
            // answer 1 connects with the current file.
            Files.writeString(served, "// 2\n", StandardOpenOption.APPEND);
            // A mark() before each Reconnect keeps await from matching the status line of the
            // previous connect.
            ide.mark();
            ide.cmd("action Reconnect");
            ide.answer("의 파일과 다릅니다. 서버에서 다시 다운로드하십시오. 0) 다시 다운로드 1) 지금 파일로 연결 2) 취소", "2");
            ide.await("상태 표시줄: Edge: 로컬 연결 안 됨 | 다운로드해 둔 실행 파일이 서버의 파일과 다릅니다.");
            ide.mark();
            ide.cmd("action Reconnect");
            ide.answer("서버에서 다시 다운로드하십시오.", "1");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            ide.cmd("action Detach");
            // The served file is changed again. This time answer 0 downloads afresh, after which
            // the stored and served bytes are equal.
            Files.writeString(served, "// 3\n", StandardOpenOption.APPEND);
            ide.mark();
            ide.cmd("action Reconnect");
            ide.answer("서버에서 다시 다운로드하십시오.", "0");
            ide.answer("대화 상자 [다운로드한 실행 파일 edge 를 사용하시겠습니까?]", "0");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(stored));
            ide.cmd("action Detach");
            // Changing the stored file itself no longer matches what was recorded at download
            // time, so Reconnect refuses to run it without asking.
            Files.writeString(stored, "// changed\n", StandardOpenOption.APPEND);
            ide.mark();
            ide.cmd("action Reconnect");
            ide.await("알림 ERROR: 다운로드해 둔 실행 파일 edge 가 다운로드할 때와 달라 실행하지 않았습니다.");
            ide.await("상태 표시줄: Edge: 로컬 연결 안 됨 | 다운로드해 둔 실행 파일이 다운로드할 때와 달라");
        }
    }

    @Test
    void deviceProofOutcomes() throws Exception {
        try (Ide ide = new Ide().server().open(true)) {
            String server = ide.server.url();
            // With no executable set, deviceProof returns Proof(null, "no_exe", "").
            assertEquals(new EdgeRunner.Proof(null, "no_exe", ""), EdgeRunner.deviceProof(server, "kim"));
            // A script that exits with status 2 is still reported as no_exe, even though it prints
            // a reason.
            script(ide, "echo '{\"reason\":\"no_key\",\"note\":\"x\"}'; exit 2");
            assertEquals(new EdgeRunner.Proof(null, "no_exe", ""), EdgeRunner.deviceProof(server, "kim"));
            // A successful exit that prints a device object yields Proof(null, "no_key", "").
            script(ide, "echo '{\"device\":{\"public_key\":\"k\",\"nonce\":\"n\",\"signature\":\"s\"}}'");
            assertEquals(new EdgeRunner.Proof(null, "no_key", ""), EdgeRunner.deviceProof(server, "kim"));
            // Exit status 1 with an error field makes deviceProof throw IllegalStateException
            // carrying that error text.
            script(ide, "echo '{\"error\":\"단말이 잠겼습니다\"}'; exit 1");
            assertEquals("단말이 잠겼습니다", assertThrows(IllegalStateException.class, () -> EdgeRunner.deviceProof(server, "kim")).getMessage());
            ide.cmd("toolwindow");
            // The page's login then gets the same error back as a 503, and the login request never
            // reaches the server.
            assertTrue(ide.login(1, "pw1234").contains("\"status\":503,\"text\":\"{\\\"error\\\":\\\"단말이 잠겼습니다\\\"}\""));
            assertFalse(ide.server.seen.contains("POST /api/login"), "a failed proof refuses the login");
            // A no_key reason with a note lets the login go through. After the connect is
            // declined, the note appears as an information notice.
            script(ide, "echo '{\"reason\":\"no_key\",\"note\":\"단말 키가 없습니다\"}'");
            assertTrue(ide.login(2, "pw1234").contains("\"status\":200"));
            ide.answer(Ide.CONNECT, "1");
            ide.await("알림 INFORMATION: 단말 키가 없습니다");
        }
    }

    /**
     * Puts a shell script in the executable setting. The script drains stdin before running body.
     * The owner-only rwx permissions make it runnable, which needs a POSIX file system.
     */
    private static void script(Ide ide, String body) throws Exception {
        Path exe = ide.dir.resolve("fake-edge");
        Files.writeString(exe, "#!/bin/sh\ncat > /dev/null\n" + body + "\n");
        Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwx------"));
        EdgeSettings.get().getState().executable = exe.toString();
    }

    @Test
    void openInEditorRefusesWhatIsNotATextFileInsideTheFolder() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            Path f = ide.folder;
            // The files cover each refusal: a symlink that leaves the folder, a NUL byte, a size
            // one byte over 5 MiB and an .exe name. notes.dat holds plain text and opens as a
            // read-only copy.
            Files.writeString(ide.dir.resolve("outside.txt"), "secret");
            Files.createSymbolicLink(f.resolve("link.txt"), ide.dir.resolve("outside.txt"));
            Files.write(f.resolve("nul.txt"), new byte[] {'a', 0, 'b'});
            Files.write(f.resolve("big.txt"), new byte[5 * 1024 * 1024 + 1]);
            Files.writeString(f.resolve("tool.exe"), "text");
            Files.writeString(f.resolve("notes.dat"), "plain");
            ide.connect().mark();
            // Four of the nine paths point outside the folder: ../outside.txt, the absolute path,
            // link.txt and //host/share/x. Each gets the outside-folder notice, which is why the
            // count below is 4.
            for (String p : new String[] {"../outside.txt", ide.dir.resolve("outside.txt").toString(), "link.txt", "//host/share/x", "nul.txt", "big.txt", "tool.exe", "missing.txt", "notes.dat"})
                ide.cmd("page {\"type\":\"open\",\"path\":\"" + p + "\",\"line\":1}");
            ide.await("알림 INFORMATION: 너무 커서 열지 않습니다(5MB 넘음): big.txt");
            ide.await("알림 INFORMATION: 글 파일이 아니라 열지 않습니다: nul.txt");
            ide.await("알림 INFORMATION: 글 파일이 아니라 열지 않습니다: tool.exe");
            ide.await("알림 INFORMATION: 프로젝트 폴더에 그 파일이 없습니다: missing.txt");
            ide.await("편집기: notes.dat 1번째 줄 (읽기 전용 사본)");
            assertEquals(4, Notification.SHOWN.stream()
                    .filter(n -> n.getContent().equals("프로젝트 폴더 밖의 파일은 열지 않습니다.")).count());
            // No editor was ever opened on the outside file by any of the four routes.
            assertFalse(ide.shown("편집기: " + ide.dir.resolve("outside.txt")));
        }
    }

    @Test
    void panelRefusesAMalformedDocumentAndBlocksOtherAddresses() throws Exception {
        // The index.html written under this temporary web directory replaces the bundled one for
        // classes loaded through cl.
        Path res = Files.createDirectories(Files.createTempDirectory("edge-web").resolve("web"));
        String good = new String(EdgePanel.class.getResourceAsStream("/web/index.html").readAllBytes());
        ClassLoader parent = BranchesTest.class.getClassLoader();
        // The loader loads com.lorvinix classes itself from target/classes instead of asking the
        // parent first. getResource searches its own URLs first, so EdgePanel finds
        // /web/index.html in the directory written here.
        try (Ide ide = new Ide().open(true); URLClassLoader cl = new URLClassLoader(
                new URL[] {res.getParent().toUri().toURL(), Paths.get("target/classes").toUri().toURL()}, parent) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    if (!name.startsWith("com.lorvinix.")) return super.loadClass(name, resolve);
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
            @Override public URL getResource(String name) {
                URL u = findResource(name);
                return u != null ? u : super.getResource(name);
            }
        }) {
            // The Project constructor is loaded through cl and made accessible, so each
            // newInstance builds a panel that reads the replaced document.
            Constructor<?> panel = cl.loadClass(EdgePanel.class.getName()).getDeclaredConstructor(Project.class);
            panel.setAccessible(true);
            // Each bad document is the bundled one with a single change: the charset meta removed,
            // a stylesheet link added, or an inline script added.
            for (String bad : new String[] {good.replace("<meta charset=\"utf-8\">", ""),
                    good.replace("</head>", "<link rel=\"stylesheet\" href=\"/app.css\">\n</head>"),
                    good.replace("</body>", "<script>alert(1)</script>\n</body>")}) {
                Files.writeString(res.resolve("index.html"), bad);
                ide.mark();
                Disposable made = (Disposable) panel.newInstance(ide.host.project);
                // Each document is refused with an error notice, yet index.html is still served
                // under a default-src 'none' policy. The panel is disposed before the next case.
                ide.await("알림 ERROR: Cerebro Edge: 화면 파일 형식이 올바르지 않아 도구 창을 표시하지 않았습니다.");
                String served = ide.await("브라우저: 200 /index.html");
                Disposer.dispose(made);
                assertTrue(served.endsWith("정책: default-src 'none'"), served);
            }
            ide.mark();
            ide.cmd("toolwindow");
            // Navigating the newest live browser to an outside address is blocked and logged.
            JBCefBrowser.LIVE.get(JBCefBrowser.LIVE.size() - 1).getCefBrowser().loadURL("https://evil.example/");
            ide.await("브라우저: 이동 막음 https://evil.example/");
        }
    }

    @Test
    void withoutJcefTheToolWindowOffersTheBrowser() throws Exception {
        // With JCEF disabled, the tool window only offers to open the server in the system browser
        // and serves no page. The finally clears the property for later tests.
        System.setProperty("ide.browser.jcef.enabled", "false");
        try (Ide ide = new Ide().server().open(true)) {
            ide.cmd("toolwindow", "press 브라우저로 열기");
            ide.await("브라우저 열기: " + ide.server.url());
            assertFalse(ide.shown("브라우저: 200"));
        } finally {
            System.clearProperty("ide.browser.jcef.enabled");
        }
    }

    @Test
    void updateDownloadIsRefusedWithoutATrustedTransportOrMatchingHash() throws Exception {
        // download is private, so it is called by reflection with a null project, the release
        // description and a version.
        Method download = EdgeUpdate.class.getDeclaredMethod("download", Project.class, JsonObject.class, String.class);
        download.setAccessible(true);
        try (Ide ide = new Ide().server().exe().open(true)) {
            byte[] zip = "release".getBytes();
            Files.write(ide.data.resolve("edge-intellij.zip"), zip);
            ide.loginWithoutConnecting();
            // The real SHA-256 of the 7-byte file "release".
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
            // The first case has no sha256. The second has a sha256 other than the file's. The
            // third has the right hash but a size of 8 against the file's 7 bytes, and it still
            // reports the SHA-256 mismatch.
            String[][] cases = {
                {"{\"file\":\"edge-intellij.zip\",\"size\":7}", "서버가 SHA-256 값을 제공하지 않았거나 파일 이름이 달라"},
                {"{\"file\":\"edge-intellij.zip\",\"size\":7,\"sha256\":\"" + "0".repeat(64) + "\"}", "SHA-256 이 서버가 알려 준 값과 달라"},
                {"{\"file\":\"edge-intellij.zip\",\"size\":8,\"sha256\":\"" + sha + "\"}", "SHA-256 이 서버가 알려 준 값과 달라"}};
            for (String[] c : cases) {
                ide.mark();
                download.invoke(null, null, JsonParser.parseString(c[0]), "1.1.0");
                ide.await("알림 ERROR: 업데이트 파일을 다운로드하지 못했습니다: ");
                ide.await(c[1]);
            }
            // Even with the correct hash, an http server allowed through insecureHttp is refused.
            EdgeSettings.get().getState().insecureHttp = true;
            EdgeSettings.get().setServer("http://cerebro.test");
            ide.mark();
            // The replace puts the correct sha256 into the first case's JSON.
            download.invoke(null, null, JsonParser.parseString(cases[0][0].replace("}", ",\"sha256\":\"" + sha + "\"}")), "1.1.0");
            ide.await("암호화되지 않은 http 서버에서는 플러그인이 파일을 다운로드하지 않습니다.");
        }
    }

    @Test
    void bridgeRefusesUnlistedDownloadsAndEndsTheSessionOnA401() throws Exception {
        try (Ide ide = new Ide().open(true)) {
            ide.cmd("toolwindow");
            // Without a server address, the request returns an error. The second request adds no
            // notice, so only one notice is shown.
            assertTrue(ide.request(1, "GET", "/api/me", null).contains("\"error\":\""));
            ide.request(2, "GET", "/api/me", null);
            assertEquals(1, Notification.SHOWN.stream()
                    .filter(n -> n.getContent().startsWith("Cerebro Edge 서버 주소가 없거나")).count(), "no server: one notice");
            // Only from here on does the server address exist in the settings.
            ide.server();
            ide.login(3, "pw1234");
            ide.answer(Ide.CONNECT, "1");
            ide.mark();
            // /api/me is not an allowed download, so only the edge download opens a save dialog,
            // and the empty answer cancels it.
            ide.cmd("page {\"type\":\"download\",\"path\":\"/api/me\",\"name\":\"me\"}",
                    "page {\"type\":\"download\",\"path\":\"/api/clients/edge\",\"name\":\"edge\"}");
            String save = ide.answer("저장 대화 상자 [Cerebro Edge] ", "");
            assertTrue(save.endsWith(" 폴더: " + ide.folder + " 이름: edge"), save);
            // The pause gives a late dialog for /api/me time to appear before the test asserts
            // that none did.
            Thread.sleep(300);
            assertFalse(ide.shown("이름: me"), "an unlisted path gets no save dialog");
            assertFalse(ide.server.seen.contains("GET /api/clients/edge"), "a cancelled save fetches nothing");
            // The localhost address is another origin from 127.0.0.1. A 401 for a request without
            // the session's cookie leaves the session in place.
            String other = ide.server.url().replace("127.0.0.1", "localhost");
            assertEquals(401, assertThrows(EdgeHttp.ApiError.class, () -> EdgeHttp.api("GET", "/api/me", null, other)).status);
            EdgeHttp.Session s = EdgeHttp.rawSession();
            assertNotNull(s, "a 401 to a request without the session's cookie keeps the session");
            // An unknown cookie makes the page's next request get 401. That clears the session and
            // detaches the local connection.
            EdgeHttp.setSession(new EdgeHttp.Session(s.server(), "edge_session=gone", s.user(), s.device(), true));
            assertTrue(ide.request(4, "GET", "/api/runners", null).contains("\"status\":401"));
            assertNull(EdgeHttp.rawSession());
            ide.await("상태 표시줄: Edge: 로그인 필요 | 로그인 세션이 종료되어 로컬 연결을 해제했습니다.");
        }
    }
}
