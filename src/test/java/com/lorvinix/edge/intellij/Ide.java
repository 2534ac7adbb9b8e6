package com.lorvinix.edge.intellij;

import com.intellij.notification.Notification;
import stubs.Host;
import stubs.Server;
import stubs.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.fail;

/** The IDE stand-in opened on a temporary project folder, with the server stand-in on a free loopback port. */
final class Ide implements AutoCloseable {
    static final Path EDGE = Paths.get("stubs/edge").toAbsolutePath();
    /** The consent dialog that a login's auto-connect shows: 0) 연결 1) 취소. */
    static final String CONNECT = "이 프로젝트 폴더를 로컬 작업 환경으로 연결하시겠습니까?";

    final Path dir;
    final Path folder;
    final Path data;
    final Server server;
    Host host;
    private int mark;
    private int asked;

    Ide() throws Exception {
        Notification.SHOWN.clear();
        dir = Files.createTempDirectory("edge-test");
        folder = Files.createDirectories(dir.resolve("project"));
        data = Files.createDirectories(dir.resolve("data"));
        Files.copy(Paths.get("stubs/data/clients.json"), data.resolve("clients.json"));
        Files.copy(EDGE, data.resolve("edge"));
        System.setProperty("idea.system.path", dir.resolve("system").toString());
        server = new Server(0, data, Map.of("kim", "pw1234"));
    }

    /** The server's address in the settings, as the settings page stores it. */
    Ide server() {
        EdgeSettings.get().setServer(server.url());
        return this;
    }

    /** The runner stand-in as the executable path of the settings. */
    Ide exe() {
        EdgeSettings.get().getState().executable = EDGE.toString();
        return this;
    }

    Ide open(boolean trusted) throws Exception {
        host = Host.open(folder.toString(), trusted);
        return this;
    }

    Ide cmd(String... lines) throws Exception {
        for (String l : lines) host.command(l);
        return this;
    }

    /** The page posts a request; returns the response message it gets. */
    String request(int id, String method, String path, String body) throws Exception {
        cmd("page {\"type\":\"request\",\"id\":" + id + ",\"method\":\"" + method + "\",\"path\":\"" + path + "\""
                + (body == null ? "" : ",\"body\":" + body) + "}");
        return await("\"type\":\"response\",\"id\":" + id + "}");
    }

    String login(int id, String password) throws Exception {
        return request(id, "POST", "/api/login", "{\"login_id\":\"kim\",\"password\":\"" + password + "\"}");
    }

    /** Logs in from the page and accepts connecting the folder; waits for the runner to attach. */
    Ide connect() throws Exception {
        cmd("toolwindow");
        login(900, "pw1234");
        answer(CONNECT, "0");
        await("상태 표시줄: Edge: 로컬 ·");
        return this;
    }

    /** Logs in from the page and declines connecting the folder (1) 취소). */
    Ide loginWithoutConnecting() throws Exception {
        cmd("toolwindow");
        login(1, "pw1234");
        answer(CONNECT, "1");
        return this;
    }

    /** Lines shown from now on are the ones await and shown look at. */
    void mark() { mark = Ui.SHOWN.size(); }

    boolean shown(String text) {
        for (int i = mark; i < Ui.SHOWN.size(); i++) if (Ui.SHOWN.get(i).contains(text)) return true;
        return false;
    }

    /** The first line since the mark that contains text, polled for up to 30 seconds. */
    String await(String text) throws InterruptedException {
        return Ui.SHOWN.get(find(mark, "", text));
    }

    /**
     * As a user does: waits for the next dialog, after the one answered last, whose line contains text, and only
     * then types the answer. Returns the dialog's line.
     */
    String answer(String dialog, String answer) throws Exception {
        asked = find(asked, "대화 상자 [", dialog) + 1;
        cmd("answer " + answer);
        return Ui.SHOWN.get(asked - 1);
    }

    private static int find(int from, String kind, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (int i = from; i < Ui.SHOWN.size(); i++) {
                if (Ui.SHOWN.get(i).contains(kind) && Ui.SHOWN.get(i).contains(text)) return i;
            }
        }
        return fail("not shown: " + text + "\n" + String.join("\n", Ui.SHOWN));
    }

    /** The server saw a request starting with text, polled like await. */
    void awaitServer(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (server.seen.stream().anyMatch(s -> s.startsWith(text))) return;
        }
        fail("server did not see: " + text + "\n" + server.seen);
    }

    @Override
    public void close() throws Exception {
        if (host != null) host.close();
        server.stop();
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        EdgeSettings.get().loadState(new EdgeSettings.Data());
        EdgeHttp.setSession(null);
        EdgeUpdate.available = null;
        System.clearProperty("idea.system.path");
    }
}
