// Stand-in for the Cerebro server: the API the plugin, its page and the runner call, on loopback only.
// Accounts come from --user NAME:PASSWORD; sessions, runners and runs live in memory; the files offered
// for download are named in DATA/clients.json and served from DATA.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    private record Account(String user, String device) {}

    private static final class Run {
        final List<String> events = new ArrayList<>();
        boolean ended;
    }

    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern RUNNER = Pattern.compile("^/api/runners/([A-Za-z0-9_-]+)(/mode)?$");
    private static final Pattern CLIENT = Pattern.compile("^/api/clients/([A-Za-z0-9_-][A-Za-z0-9._-]*)$");
    private static final Pattern RUN = Pattern.compile("^/api/runs/(\\d+)/(events|cancel|stream)$");

    private final HttpServer http;
    private final Path data;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> runners = new ConcurrentHashMap<>();
    private final Map<String, String> runnerOwners = new ConcurrentHashMap<>();
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger runnerIds = new AtomicInteger();
    /** Every request as "METHOD PATH", for whoever drives the server. */
    public final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

    public Server(int port, Path data, Map<String, String> users) throws IOException {
        this.data = data;
        passwords.putAll(users);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Path data = Paths.get("stubs/data");
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Paths.get(args[i + 1]);
                case "--user" -> users.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]);
                default -> throw new IllegalArgumentException("usage: --port N --data DIR --user NAME:PASSWORD");
            }
        }
        System.out.println("Cerebro 서버 대역: " + new Server(port, data, users).url());
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        seen.add(method + " " + x.getRequestURI());
        try {
            if (method.equals("POST") && path.equals("/api/login")) { login(x); return; }
            Account me = sessions.get(cookie(x));
            if (me == null) { send(x, 401, error("로그인이 필요합니다")); return; }
            Matcher m;
            if (method.equals("POST") && path.equals("/api/logout")) {
                sessions.remove(cookie(x));
                send(x, 200, new JsonObject());
            } else if (method.equals("GET") && path.equals("/api/me")) {
                send(x, 200, user(me));
            } else if (method.equals("POST") && path.equals("/api/me/runner-session")) {
                String c = newSession(me);
                JsonObject o = new JsonObject();
                o.addProperty("cookie", "edge_session=" + c);
                o.addProperty("user", me.user());
                send(x, 200, o);
            } else if (path.equals("/api/runners")) {
                runners(x, method, me);
            } else if ((m = RUNNER.matcher(path)).matches()) {
                runner(x, method, me, m.group(1), m.group(2) != null);
            } else if (method.equals("GET") && path.equals("/api/clients")) {
                JsonObject o = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonElement e : manifest().getAsJsonArray("clients")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    c.addProperty("sha256", sha256(Files.readAllBytes(data.resolve(c.get("file").getAsString()))));
                    list.add(c);
                }
                o.add("clients", list);
                send(x, 200, o);
            } else if (method.equals("GET") && path.equals("/api/clients/latest")) {
                send(x, 200, latest());
            } else if (method.equals("GET") && (m = CLIENT.matcher(path)).matches()) {
                download(x, m.group(1));
            } else if ((m = RUN.matcher(path)).matches()) {
                run(x, method, m.group(1), m.group(2));
            } else {
                send(x, 404, error("없는 주소입니다"));
            }
        } catch (Exception e) {
            send(x, 400, error("요청을 처리하지 못했습니다: " + e.getMessage()));
        }
    }

    private void login(HttpExchange x) throws IOException {
        JsonObject body = body(x);
        String id = str(body, "login_id");
        String password = str(body, "password");
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) { send(x, 400, error("아이디와 비밀번호를 입력하십시오")); return; }
        if (!password.equals(passwords.get(id))) { send(x, 401, error("아이디 또는 비밀번호가 맞지 않습니다")); return; }
        String device = null;
        if (body.has("device") && body.get("device").isJsonObject()) {
            device = verify(body.getAsJsonObject("device"), "http://" + x.getRequestHeaders().getFirst("Host"), id);
            if (device == null) { send(x, 401, error("단말 확인에 실패했습니다")); return; }
        }
        Account a = new Account(id, device);
        x.getResponseHeaders().add("Set-Cookie", "edge_session=" + newSession(a) + "; Path=/; HttpOnly");
        send(x, 200, user(a));
    }

    /** The device's id when its signature over "server\nlogin_id\nnonce" holds and the nonce is new, else null. */
    private String verify(JsonObject d, String server, String loginId) {
        try {
            byte[] key = Base64.getDecoder().decode(str(d, "public_key"));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key)));
            s.update((server + "\n" + loginId + "\n" + str(d, "nonce")).getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(str(d, "signature"))) || !usedNonces.add(str(d, "nonce"))) return null;
            return sha256(key).substring(0, 16);
        } catch (Exception e) {
            return null;
        }
    }

    private void runners(HttpExchange x, String method, Account me) throws IOException {
        if (method.equals("POST")) {
            JsonObject body = body(x);
            String id = "r" + runnerIds.incrementAndGet();
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("mode", str(body, "mode") == null ? "auto" : str(body, "mode"));
            r.addProperty("folder", str(body, "folder"));
            runners.put(id, r);
            runnerOwners.put(id, me.user());
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            send(x, 200, o);
        } else if (method.equals("GET")) {
            JsonArray list = new JsonArray();
            runners.forEach((id, r) -> { if (me.user().equals(runnerOwners.get(id))) list.add(r); });
            JsonObject o = new JsonObject();
            o.add("runners", list);
            send(x, 200, o);
        } else {
            send(x, 405, error("허용하지 않는 방식입니다"));
        }
    }

    private void runner(HttpExchange x, String method, Account me, String id, boolean mode) throws IOException {
        JsonObject r = runners.get(id);
        if (r == null || !me.user().equals(runnerOwners.get(id))) { send(x, 404, error("없는 러너입니다")); return; }
        if (mode && method.equals("PUT")) {
            String m = str(body(x), "mode");
            if (m == null || !Set.of("read", "ask", "allow", "auto").contains(m)) { send(x, 400, error("알 수 없는 실행 권한입니다")); return; }
            r.addProperty("mode", m);
            send(x, 200, r);
        } else if (!mode && method.equals("DELETE")) {
            runners.remove(id);
            send(x, 200, new JsonObject());
        } else {
            send(x, 405, error("허용하지 않는 방식입니다"));
        }
    }

    private JsonObject manifest() throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve("clients.json"))).getAsJsonObject();
    }

    /** The release named in clients.json, with the size and hash of its file; {} when there is none. */
    private JsonObject latest() throws Exception {
        JsonObject o = new JsonObject();
        JsonObject m = manifest();
        if (!m.has("release")) return o;
        JsonObject r = m.getAsJsonObject("release").deepCopy();
        Path file = data.resolve(r.get("file").getAsString());
        if (!Files.isRegularFile(file)) return o;
        byte[] bytes = Files.readAllBytes(file);
        r.addProperty("sha256", sha256(bytes));
        r.addProperty("size", bytes.length);
        o.add("release", r);
        return o;
    }

    private void download(HttpExchange x, String file) throws IOException {
        JsonObject m = manifest();
        boolean listed = m.has("release") && file.equals(str(m.getAsJsonObject("release"), "file"));
        for (JsonElement e : m.getAsJsonArray("clients")) listed |= file.equals(str(e.getAsJsonObject(), "file"));
        if (!listed || !Files.isRegularFile(data.resolve(file))) { send(x, 404, error("없는 파일입니다")); return; }
        byte[] bytes = Files.readAllBytes(data.resolve(file));
        x.getResponseHeaders().add("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    /** A run is an event log: events append, cancel ends it, stream sends what is there and then each new event. */
    private void run(HttpExchange x, String method, String id, String what) throws Exception {
        Run run = runs.computeIfAbsent(id, k -> new Run());
        if (what.equals("events") && method.equals("POST")) {
            String text = str(body(x), "text");
            if (text == null || text.isEmpty()) { send(x, 400, error("내용이 없습니다")); return; }
            synchronized (run) { run.events.add(text); run.notifyAll(); }
            send(x, 200, new JsonObject());
        } else if (what.equals("cancel") && method.equals("POST")) {
            synchronized (run) { run.ended = true; run.notifyAll(); }
            send(x, 200, new JsonObject());
        } else if (what.equals("stream") && method.equals("GET")) {
            x.getResponseHeaders().add("Content-Type", "text/event-stream");
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                for (int sent = 0; ; ) {
                    String next;
                    synchronized (run) {
                        while (sent == run.events.size() && !run.ended) run.wait(1000);
                        if (sent == run.events.size()) break;
                        next = run.events.get(sent++);
                    }
                    JsonObject e = new JsonObject();
                    e.addProperty("text", next);
                    out.write(("event: text\ndata: " + e + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                out.write("event: end\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException closed) {
                // the reader went away
            }
        } else {
            send(x, 405, error("허용하지 않는 방식입니다"));
        }
    }

    private String newSession(Account a) {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        String c = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        sessions.put(c, a);
        return c;
    }

    private static String cookie(HttpExchange x) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) if (c.trim().startsWith("edge_session=")) return c.trim().substring(13);
        return "";
    }

    private static JsonObject user(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("user", a.user());
        o.addProperty("device", a.device());
        return o;
    }

    private static JsonObject body(HttpExchange x) throws IOException {
        try {
            return JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    private static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    private static void send(HttpExchange x, int status, JsonObject body) throws IOException {
        byte[] b = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
