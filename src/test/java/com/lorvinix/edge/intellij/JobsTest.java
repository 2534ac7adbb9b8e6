/*
 * Runs each plugin job from its triggering event, through the Ide harness and the classes that
 * plugin.xml wires together. The jobs are startup registration, connecting and the runner's
 * lifetime, executable download, the tool window page and its bridge messages, editor actions,
 * menu and status-widget actions, changing servers, update checks, run-mode sync, device-less
 * sessions and trust. Each test holds its Ide in try-with-resources. Its close() resets the static
 * settings, the session, EdgeUpdate.available and idea.system.path before the next test. Lines
 * that follow an action are matched with await, which polls from the last mark for up to 30
 * seconds.
 */
package com.lorvinix.edge.intellij;

import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job, each run from its start through the plugin's classes as plugin.xml joins them. */
class JobsTest {
    @Test
    void loadRegistersEveryPartAndOpeningAProjectRunsTheStartup() throws Exception {
        try (Ide ide = new Ide().open(true)) {
            // With no server set, startup leaves the status line unconnected and asks for a server
            // address.
            ide.await("상태 표시줄: Edge: 로컬 연결 안 됨 | 서버 주소를 설정");
            assertNotNull(ToolWindowManager.getInstance(ide.host.project).getToolWindow("Cerebro Edge"));
            assertNotNull(WindowManager.getInstance().getStatusBar(ide.host.project).getWidget("CerebroEdgeStatus"));
            assertEquals("1.0.0", EdgeUpdate.current());
            // With no session, CheckUpdate only says that it checks after login.
            ide.cmd("action CheckUpdate");
            ide.await("알림 INFORMATION: 로그인한 뒤에 업데이트를 확인합니다.");
        }
    }

    @Test
    void connectStartsTheRunnerAndWarnsWhenItStopsUnexpectedly() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.await("Edge: 로그인 필요");
            ide.connect();
            ide.awaitServer("POST /api/runners");
            ide.await("페이지 <- {\"type\":\"place\",\"runner\":\"r1\"}");
            ide.mark();
            // Destroying the child whose command line contains connect stops the runner without
            // Detach. That gives the unexpected-stop warning, whose action reconnects.
            ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("connect"))
                    .forEach(ProcessHandle::destroy);
            ide.await("알림 WARNING: 로컬 러너가 중지되었습니다. 진행 중인 대화는 안내와 함께 중지됩니다. [다시 연결]");
            ide.cmd("do 다시 연결");
            ide.await("상태 표시줄: Edge: 로컬 ·");
        }
    }

    @Test
    void missingExecutableIsDownloadedCheckedAndRecorded() throws Exception {
        try (Ide ide = new Ide().server().exe()) {
            // autoConnect is off so that only Reconnect, after the exe setting is emptied, asks
            // for the download.
            EdgeSettings.get().getState().autoConnect = false;
            ide.open(true).cmd("toolwindow");
            ide.login(1, "pw1234");
            ide.cmd("settings exe=", "action Reconnect");
            ide.answer("대화 상자 [Cerebro Edge] 이 컴퓨터용 실행 파일 edge 가 없습니다.", "0");
            ide.answer("대화 상자 [다운로드한 실행 파일 edge 를 사용하시겠습니까?]", "0");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            Path stored = ide.dir.resolve("system/cerebro-edge/bin/edge");
            assertArrayEquals(Files.readAllBytes(ide.data.resolve("edge")), Files.readAllBytes(stored));
            // exeSha begins with the stored file's path and a bar, which ties the recorded value
            // to that file.
            assertTrue(EdgeSettings.get().getState().exeSha.startsWith(stored + "|"));
        }
    }

    @Test
    void toolWindowServesTheBundledPageUnderItsPolicyAndPostsOnceThePageListens() throws Exception {
        try (Ide ide = new Ide().server().open(true)) {
            ide.cmd("toolwindow");
            String doc = ide.await("브라우저: 200 /index.html text/html");
            // The script-src nonce is 24 base64 characters, which is 18 bytes encoded with no
            // padding.
            assertTrue(doc.matches(".* 정책: default-src 'none'; script-src 'nonce-[A-Za-z0-9+/]{24}'; .*"), doc);
            ide.await("브라우저: 200 /app.js text/javascript");
            ide.await("브라우저: 200 /app.css text/css");
            ide.cmd("theme dark");
            // The dark theme is held back until the page sends its first message, here a server
            // request, and only then is it posted.
            assertFalse(ide.shown("페이지 <- {\"type\":\"theme\""), "nothing is posted before the page listens");
            ide.cmd("page {\"type\":\"server\",\"id\":1}");
            ide.await("페이지 <- {\"type\":\"theme\",\"dark\":true}");
            ide.await("페이지 <- {\"server\":\"" + ide.server.url() + "\",\"type\":\"response\",\"id\":1}");
        }
    }

    @Test
    void loginKeepsTheSessionInTheIdeWithADeviceAndConnectsOpenProjects() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.cmd("toolwindow");
            String res = ide.login(1, "pw1234");
            // The escaped device field in the login response shows the server got a device proof
            // from the runner.
            assertTrue(res.contains("\\\"device\\\":\\\""), "the server verified a device proof: " + res);
            assertTrue(EdgeHttp.rawSession().cookie().startsWith("edge_session="));
            ide.answer(Ide.CONNECT, "1");
            // The connect is declined, yet login still starts an update check against the current
            // version 1.0.0.
            ide.awaitServer("GET /api/clients/latest?file=edge-intellij.zip&current=1.0.0");
            EdgeHttp.Session before = EdgeHttp.rawSession();
            // A wrong password returns 401 and leaves the session record equal to the one before.
            assertTrue(ide.login(2, "wrong").contains("\"status\":401"));
            assertEquals(before, EdgeHttp.rawSession(), "a wrong password keeps the session");
        }
    }

    @Test
    void pageRequestsGoThroughTheAllowlist() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.loginWithoutConnecting();
            assertTrue(ide.request(2, "GET", "/api/runners", null).contains("{\"status\":200,\"text\":\"{\\\"runners\\\":[]}\""));
            // A path outside the allowlist gets 400 from the bridge and never reaches the server.
            assertTrue(ide.request(3, "GET", "/api/admin/secrets", null).contains("\"status\":400"));
            assertFalse(ide.server.seen.stream().anyMatch(s -> s.contains("secrets")));
        }
    }

    @Test
    void pageStreamsRelayServerSentEvents() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.loginWithoutConnecting();
            // Two streams on the same run both receive the event posted below.
            ide.cmd("page {\"type\":\"stream\",\"id\":\"s1\",\"path\":\"/api/runs/5/stream\"}",
                    "page {\"type\":\"stream\",\"id\":\"s2\",\"path\":\"/api/runs/5/stream\"}");
            ide.request(2, "POST", "/api/runs/5/events", "{\"text\":\"안녕\"}");
            ide.await("페이지 <- {\"type\":\"event\",\"id\":\"s1\",\"event\":\"text\",\"data\":\"{\\\"text\\\":\\\"안녕\\\"}\"}");
            ide.await("\"type\":\"event\",\"id\":\"s2\"");
            // s2 is closed, then cancelling run 5 ends s1 with a stream-error. The pause lets a
            // late error for s2 show before the test asserts that none did.
            ide.cmd("page {\"type\":\"stream-close\",\"id\":\"s2\"}");
            ide.request(3, "POST", "/api/runs/5/cancel", "{}");
            ide.await("페이지 <- {\"type\":\"stream-error\",\"id\":\"s1\"}");
            Thread.sleep(300);
            assertFalse(ide.shown("\"type\":\"stream-error\",\"id\":\"s2\""), "a closed stream reports no error");
            // The socket accepts the connection but sends nothing, so s3 is still connecting when
            // it is closed. The status line sent afterwards must find the connection dropped.
            // Otherwise readAllBytes runs into the 10 s timeout and the test fails.
            try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                EdgeSettings.get().setServer("http://127.0.0.1:" + slow.getLocalPort());
                ide.cmd("page {\"type\":\"stream\",\"id\":\"s3\",\"path\":\"/api/runs/5/stream\"}");
                try (Socket held = slow.accept()) {
                    ide.cmd("page {\"type\":\"stream-close\",\"id\":\"s3\"}");
                    held.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    held.setSoTimeout(10_000);
                    held.getInputStream().readAllBytes(); // ends once a stream closed while connecting is dropped
                }
            }
        }
    }

    @Test
    void pageDownloadSavesTheFileWhereTheUserChose() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.loginWithoutConnecting();
            Path target = ide.dir.resolve("saved-edge");
            // The name ../edge is cut down to edge, and the dialog opens in the project folder.
            // The typed answer then chooses the path that is saved to.
            ide.cmd("page {\"type\":\"download\",\"path\":\"/api/clients/edge\",\"name\":\"../edge\"}");
            String save = ide.answer("저장 대화 상자 [Cerebro Edge] ", target.toString());
            assertTrue(save.endsWith(" 폴더: " + ide.folder + " 이름: edge"), save);
            String saved = ide.await(": " + target);
            assertTrue(saved.startsWith("알림 INFORMATION: ") && saved.endsWith(": " + target), saved);
            assertArrayEquals(Files.readAllBytes(ide.data.resolve("edge")), Files.readAllBytes(target));
            // A name of / leaves nothing usable, so the dialog proposes file.
            ide.cmd("page {\"type\":\"download\",\"path\":\"/api/clients/edge\",\"name\":\"/\"}");
            save = ide.answer("저장 대화 상자 [Cerebro Edge] ", "");
            assertTrue(save.endsWith(" 이름: file"), save);
        }
    }

    @Test
    void pageOpensProjectFilesTheWebAppTheServerAndTheSettings() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            Files.createDirectories(ide.folder.resolve("src"));
            Files.writeString(ide.folder.resolve("src/A.java"), "class A {\n}\n");
            ide.connect();
            ide.cmd("page {\"type\":\"open\",\"path\":\"src/A.java\",\"line\":2}",
                    "page {\"type\":\"open-web\",\"path\":\"#/runs/3\"}", "page {\"type\":\"settings\"}");
            // The editor line uses the folder's real path, so a temporary directory reached
            // through a symbolic link still matches.
            ide.await("편집기: " + ide.folder.toRealPath() + "/src/A.java 2번째 줄 (파일)");
            ide.await("브라우저 열기: " + ide.server.url() + "/#/runs/3");
            ide.await("설정 창: EdgeConfigurable");
        }
    }

    @Test
    void editorActionsAttachTheReferenceQueuedUntilThePanelListens() throws Exception {
        try (Ide ide = new Ide().open(true)) {
            Files.writeString(ide.folder.resolve("A.java"), "one\ntwo\nthree\n");
            // With no server, both actions still open the tool window. Their attach messages wait
            // until the page's first message and are then posted in order.
            ide.cmd("action AskSelection A.java 2 3", "action AskFile A.java");
            ide.await("도구 창 열림: Cerebro Edge");
            assertFalse(ide.shown("\"type\":\"attach\""));
            ide.cmd("page {\"type\":\"server\",\"id\":1}");
            ide.await("페이지 <- {\"type\":\"attach\",\"text\":\"A.java 2-3번째 줄:\\ntwo\\nthree\\n\\n\"}");
            ide.await("페이지 <- {\"type\":\"attach\",\"text\":\"A.java 파일에 대해: \"}");
            // "." names the folder, not a file, so AskFile is hidden or disabled.
            ide.cmd("action AskFile .");
            ide.await("동작 AskFile: 숨김 또는 비활성");
        }
    }

    @Test
    void menuActionsDetachReconnectAndLogOut() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.connect().mark();
            // Detach deletes runner r1 on the server and shows a status line that reconnects when
            // clicked.
            ide.cmd("action Detach");
            ide.await("로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다.");
            ide.awaitServer("DELETE /api/runners/r1");
            ide.cmd("action Reconnect");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            ide.mark();
            ide.cmd("action Logout");
            ide.awaitServer("POST /api/logout");
            ide.await("상태 표시줄: Edge: 로그인 필요 | 로그아웃했습니다");
            ide.await("브라우저: 200 /index.html");
            assertNull(EdgeHttp.rawSession());
            // A stop requested through Detach or Logout never raises the unexpected-stop warning.
            assertFalse(ide.shown("로컬 러너가 중지되었습니다"), "a requested stop does not warn");
        }
    }

    @Test
    void statusWidgetReconnectsOrOffersItsChoices() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.await("Edge: 로그인 필요");
            ide.mark();
            // A click while logged out only shows the login-needed status again.
            ide.cmd("click");
            ide.await("상태 표시줄: Edge: 로그인 필요");
            ide.connect();
            // Setting available and repainting shows the new-version note without an update check.
            EdgeUpdate.available = "9.0.0";
            EdgeProject.get(ide.host.project).repaintStatus();
            ide.await(" · 새 버전 9.0.0 | 연결한 폴더: " + ide.folder);
            ide.cmd("click");
            ide.await("팝업: 0) 대화 화면 열기 1) 로컬 연결 해제 2) 새 버전 다운로드 페이지 열기");
            // Choice 2 opens the server's download page. Then click and choice 1 detach, and the
            // new-version note stays on the status line.
            ide.cmd("choose 2");
            ide.await("브라우저 열기: " + ide.server.url() + "/site/download");
            ide.cmd("click", "choose 1");
            ide.await("상태 표시줄: Edge: 로컬 연결 안 됨 · 새 버전 9.0.0 | 로컬 연결을 해제했습니다.");
        }
    }

    @Test
    void changingTheServerLogsOutOfTheOldOneAndStopsRunners() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.connect().mark();
            String other = ide.server.url().replace("127.0.0.1", "localhost");
            // mode=0 shows as read-only and is stored as "read". The new address logs out of the
            // old server and detaches.
            ide.cmd("settings server=" + other + " mode=0");
            ide.await("server=" + other + " mode=0(읽기 전용)");
            ide.awaitServer("POST /api/logout");
            ide.await("서버 주소가 바뀌어 로컬 연결을 해제했습니다.");
            ide.await("브라우저: 200 /index.html");
            assertNull(EdgeHttp.rawSession());
            assertEquals("read", EdgeSettings.get().mode());
        }
    }

    @Test
    void updateCheckOffersTheNewReleaseOnceAndDownloadsIt() throws Exception {
        // user.home points at the temporary directory so the download lands in its Downloads
        // folder. The finally restores it.
        String home = System.getProperty("user.home");
        try (Ide ide = new Ide().server().exe().open(true)) {
            byte[] zip = "release".getBytes();
            Files.write(ide.data.resolve("edge-intellij.zip"), zip);
            Files.createDirectories(ide.dir.resolve("Downloads"));
            System.setProperty("user.home", ide.dir.toString());
            ide.loginWithoutConnecting();
            ide.await("알림 INFORMATION: Cerebro Edge 플러그인 1.1.0 이 나왔습니다.<br>고침: 연결이 끊겼을 때 다시 연결을 알립니다. [다운로드, 다운로드 페이지 열기, 바뀐 점 보기, 나중에]");
            ide.mark();
            // A second automatic check does not repeat the notice, but the explicit action shows
            // it again.
            EdgeUpdate.check(null, false);
            assertFalse(ide.shown("1.1.0 이 나왔습니다"), "an automatic check tells of a version once");
            ide.cmd("action CheckUpdate");
            ide.await("1.1.0 이 나왔습니다");
            ide.cmd("do 다운로드");
            Path target = ide.dir.resolve("Downloads/edge-intellij-1.1.0.zip");
            ide.await("알림 INFORMATION: 다운로드했습니다: " + target + " (SHA-256 확인)");
            assertArrayEquals(zip, Files.readAllBytes(target));
            // The explicit check sets available to 1.1.0, which the status widget reads.
            assertEquals("1.1.0", EdgeUpdate.available);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void runModeChangedOnTheServerReachesTheStatusLine() throws Exception {
        try (Ide ide = new Ide().server().exe().open(true)) {
            ide.connect();
            // A mode changed through the bridge on the server reaches the status line as
            // read-only.
            ide.request(1, "PUT", "/api/runners/r1/mode", "{\"mode\":\"read\"}");
            ide.await("상태 표시줄: Edge: 로컬 · 읽기 전용");
        }
    }

    @Test
    void sessionWithoutADeviceIsOfferedANewLogin() throws Exception {
        try (Ide ide = new Ide().server()) {
            EdgeSettings.get().getState().autoConnect = false;
            ide.open(true).cmd("toolwindow");
            // With no executable, login sends no device proof, and the server reports a null
            // device.
            assertTrue(ide.login(1, "pw1234").contains("\\\"device\\\":null"));
            // Once an executable is set, Reconnect finds a session without a device and offers a
            // new login. Answer 0 tells the page, logs out and clears the session.
            ide.cmd("settings exe=" + Ide.EDGE, "action Reconnect");
            ide.answer("대화 상자 [Cerebro Edge] 단말 등록 없이 로그인한 세션입니다.", "0");
            ide.await("페이지 <- {\"type\":\"session-ended\",\"message\":\"단말 등록을 위해 다시 로그인합니다\"}");
            ide.awaitServer("POST /api/logout");
            ide.await("상태 표시줄: Edge: 로그인 필요");
            assertNull(EdgeHttp.rawSession());
        }
    }

    @Test
    void projectTrustedLaterConnectsAndClosingStopsItsRunner() throws Exception {
        // An untrusted project shows its own status and does not connect until trust is granted.
        try (Ide ide = new Ide().server().exe().open(false)) {
            ide.await("상태 표시줄: Edge: 신뢰하지 않는 프로젝트");
            ide.cmd("toolwindow");
            ide.login(1, "pw1234");
            // Granting trust raises the consent dialog, and answer 0 connects.
            ide.cmd("trust");
            ide.answer(Ide.CONNECT, "0");
            ide.await("상태 표시줄: Edge: 로컬 ·");
            ide.cmd("page {\"type\":\"stream\",\"id\":\"s1\",\"path\":\"/api/runs/7/stream\"}");
            ide.awaitServer("GET /api/runs/7/stream");
            ide.mark();
            ide.cmd("close");
            ide.awaitServer("DELETE /api/runners/r1");
            // The loop polls up to 100 times at 50 ms, about 5 s, for every child process to exit
            // after the project closes.
            for (int i = 0; i < 100 && ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive); i++) Thread.sleep(50);
            assertFalse(ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive), "the runner exited");
            // The stream that was open when the project closed ends without posting an error.
            assertFalse(ide.shown("stream-error"), "the closed project's stream ends without an error");
        }
    }
}
