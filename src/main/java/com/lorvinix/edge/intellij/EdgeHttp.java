package com.lorvinix.edge.intellij;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.ide.passwordSafe.PasswordSafe;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 서버와의 HTTP 통신. http://는 루프백이거나 사용자가 설정에서
 * 해당 origin을 명시적으로 허용한 경우에만 쓸 수 있다.
 */
public final class EdgeHttp {
    private EdgeHttp() {
    }

    static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private static final CredentialAttributes SESSION = new CredentialAttributes(
            CredentialAttributesKt.generateServiceName("Cerebro Edge", "session"));

    /** 파일 다운로드 보호 상한 */
    public static final long LIMIT = 64L << 20;
    /** 실행 파일·설치 파일 다운로드 상한 */
    public static final long EXE_LIMIT = 200L << 20;

    /**
     * 사용자가 적은 서버 주소를 origin(scheme://host[:port])으로 정규화한다.
     * https면 항상 허용, http는 루프백이거나 사용자가 명시 승인한 origin만 허용 —
     * 그 외/이상한 입력은 null (전송 자체를 거부). 경로가 붙은 주소도 거부한다.
     */
    public static String serverUrl() {
        String raw = EdgeSettings.get().shownServer().replaceAll("/+$", "");
        if (raw.isEmpty()) return null;
        URI u;
        try {
            u = new URI(raw);
        } catch (Exception e) {
            return null;
        }
        String scheme = u.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        // 호스트가 없거나 사용자 정보(userinfo), 쿼리/프래그먼트가 붙은
        // 주소는 받아들이지 않는다.
        if (u.getHost() == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) return null;
        if (u.getRawPath() != null && !u.getRawPath().isEmpty() && !"/".equals(u.getRawPath())) return null;
        String origin = scheme + "://" + u.getRawAuthority();
        if ("http".equals(scheme) && !isLoopback(u.getHost()) && !EdgeSettings.get().httpAllowed(origin)) return null;
        return origin;
    }

    /** 주소가 로컬호스트(루프백)를 가리키는가. */
    public static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("[::1]") || h.equals("::1");
    }

    /** 저장된 로그인 세션. cookie는 인증 쿠키 한 개(`edge_session=...`). */
    public record Session(String server, String cookie, String user,
                          @Nullable String device,
                          @Nullable Boolean deviceApi) {
    }

    /** 세션을 읽는다. 서버 매칭 같은 정책 판단은 하지 않는다. */
    @Nullable
    public static Session rawSession() {
        String json = PasswordSafe.getInstance().getPassword(SESSION);
        if (json == null || json.isEmpty()) return null;
        try {
            var o = JsonParser.parseString(json).getAsJsonObject();
            return new Session(o.get("server").getAsString(), o.get("cookie").getAsString(),
                    o.has("user") ? o.get("user").getAsString() : "",
                    o.has("device") && !o.get("device").isJsonNull() ? o.get("device").getAsString() : null,
                    o.has("deviceApi") && !o.get("deviceApi").isJsonNull() ? o.get("deviceApi").getAsBoolean() : null);
        } catch (Exception e) {
            return null;
        }
    }

    /** 현재 쓰는 서버에 대해서만 유효한 세션. 주소가 바뀌면 못 본 척한다. */
    @Nullable
    public static Session session() {
        Session s = rawSession();
        String server = serverUrl();
        return s != null && server != null && server.equals(s.server()) ? s : null;
    }

    /** 저장된 세션에서 대상 서버의 쿠키를 뽑는다. 서버가 다르면 null. */
    @Nullable
    public static String cookieFor(String server) {
        Session s = rawSession();
        return s != null && server != null && server.equals(s.server()) ? s.cookie() : null;
    }

    public static void clearSession(String reason) {
        boolean hadSession = rawSession() != null;
        setSession(null);
        if (hadSession) EdgeProject.stopAllRunners(reason);
    }

    /** null이면 세션 삭제. */
    public static void setSession(@Nullable Session s) {
        if (s == null) {
            PasswordSafe.getInstance().setPassword(SESSION, null);
            return;
        }
        var o = new JsonObject();
        o.addProperty("server", s.server());
        o.addProperty("cookie", s.cookie());
        o.addProperty("user", s.user());
        if (s.device() != null) o.addProperty("device", s.device());
        if (s.deviceApi() != null) o.addProperty("deviceApi", s.deviceApi());
        PasswordSafe.getInstance().setPassword(SESSION, o.toString());
    }

    public record Resp(int status, HttpHeaders headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** 목적지 검증을 통과한 URI만 만든다. */
    public static URI checkedUri(String server, String path) {
        if (server == null) {
            throw new IllegalArgumentException("서버 주소가 설정되지 않았거나 사용할 수 없습니다. 설정 > 도구 > Cerebro Edge 를 확인하십시오.");
        }
        URI uri = URI.create(server + path);
        String pathOnly = path.split("\\?", 2)[0];
        String origin = uri.getScheme() + "://" + uri.getRawAuthority();
        if (!origin.equals(server) || uri.getRawPath() == null || !uri.getRawPath().startsWith("/api/")
                || !uri.getRawPath().equals(pathOnly) || !uri.normalize().getRawPath().equals(pathOnly)) {
            throw new IllegalArgumentException("보낼 수 없는 주소입니다");
        }
        return uri;
    }

    /**
     * 서버 origin에 요청한다. auth=true면 그 서버의 세션 쿠키를 붙인다.
     */
    public static Resp request(String method, String path, byte[] bodyBytes, String contentType,
                               String instance, @Nullable String accept, @Nullable Duration timeout,
                               boolean auth, long limit) throws Exception {
        String server = instance != null ? instance : serverUrl();
        String cookie = auth ? cookieFor(server) : null;
        return send(method, path, bodyBytes, contentType, cookie, server, accept, timeout, limit);
    }

    /**
     * 실제 네트워크 호출. 호출자가 넘겨준 목표와 쿠키를 그대로 쓰고,
     * 목적지는 checkedUri로 검증한다.
     */
    public static Resp send(String method, String path, byte[] bodyBytes, String contentType,
                            @Nullable String cookie, String server,
                            @Nullable String accept,
                            @Nullable Duration timeout, long limit) throws Exception {
        URI uri = checkedUri(server, path);
        HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(timeout == null ? Duration.ofSeconds(120) : timeout)
                .header("Origin", server)
                .header("Accept", accept != null ? accept : "application/json");
        if (cookie != null) b.header("Cookie", cookie);
        if (contentType != null) b.header("Content-Type", contentType);

        b.method(method, bodyBytes == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(bodyBytes));
        HttpResponse<InputStream> res = CLIENT.send(b.build(),
                HttpResponse.BodyHandlers.ofInputStream());
        return new Resp(res.statusCode(), res.headers(), readCapped(res, limit));
    }

    /** 본문 상한을 넘긴 응답은 전부 읽지 않고 거부한다. */
    static byte[] readCapped(HttpResponse<InputStream> res, long limit) throws IOException {
        try (InputStream in = res.body()) {
            long declared = res.headers().firstValueAsLong("content-length").orElse(-1L);
            if (declared > limit) throw new IOException(tooBig(limit));
            var out = new ByteArrayOutputStream(declared > 0
                    ? (int) Math.min(declared, 1L << 20) : 8192);
            byte[] buf = new byte[65536];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > limit) throw new IOException(tooBig(limit));
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String tooBig(long limit) {
        return "서버의 응답이 너무 커서(" + (limit >> 20) + "MB 넘음) 끊었습니다";
    }

    /** 이벤트 스트림을 연다. */
    public static HttpResponse<InputStream> stream(String path) throws Exception {
        String server = serverUrl();
        URI uri = checkedUri(server, path);
        String cookie = cookieFor(server);
        HttpRequest req = HttpRequest.newBuilder(uri)
                .header("Origin", server)
                .header("Accept", "text/event-stream")
                .header("Cookie", cookie == null ? "" : cookie)
                .GET().build();
        return CLIENT.send(req, HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * 한 줄을 읽되 줄 길이를 max 바이트로 제한한다.
     */
    public static String readLine(InputStream in, int max) throws IOException {
        var bos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (bos.size() >= max) throw new IOException("줄이 너무 깁니다");
            bos.write(b);
        }
        if (b < 0 && bos.size() == 0) return null;
        String line = bos.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    /**
     * JSON API 호출. 2xx가 아니면 서버가 내려준 {"error":...}를 담은 예외를
     * 던진다. 비-JSON 응답이면 상태 코드를 알려주는 메시지를 쓴다.
     */
    public static JsonObject api(String method, String path, String json) throws Exception {
        return api(method, path, json, null);
    }

    /**
     * server를 지정하면 그 인스턴스로 호출한다. 쿠키는 저장된 세션의 서버와
     * 같을 때만 붙는다.
     */
    public static JsonObject api(String method, String path, String json,
                                 @Nullable String server) throws Exception {
        Resp resp = request(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
                json == null ? null : "application/json", server, null, null, true, LIMIT);
        // Only a 401 to a request that carried the stored session's cookie ends that session.
        if (resp.status() == 401 && cookieFor(server != null ? server : serverUrl()) != null)
            clearSession("로그인 세션이 종료되어 로컬 연결을 해제했습니다. 도구 창에서 다시 로그인하십시오.");
        JsonObject body = null;
        try {
            body = JsonParser.parseString(resp.text()).getAsJsonObject();
        } catch (Exception ignored) {
        }
        if (resp.status() < 200 || resp.status() >= 300) {
            String message = body != null && body.has("error") ? body.get("error").getAsString()
                    : "서버가 " + resp.status() + " 로 답했습니다";
            throw new ApiError(resp.status(), message);
        }
        return body == null ? new JsonObject() : body;
    }

    /** HTTP 상태 코드를 보존한 서버 오류. */
    public static final class ApiError extends Exception {
        public final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** 응답의 Set-Cookie에서 우리 쿠키만 뽑는다(속성 떼고 이름=값만). */
    public static String sessionCookie(HttpHeaders headers) {
        for (String sc : headers.allValues("set-cookie")) {
            String c = sc.split(";", 2)[0].trim();
            if (c.matches(".*edge_session=.+")) return c;
        }
        return null;
    }

    private static final Pattern INVISIBLE = Pattern.compile(
            "[\\u0000-\\u001f\\u007f-\\u009f\\u00ad\\u061c\\u115f\\u1160\\u180b-\\u180e\\u200b-\\u200f\\u2028\\u2029\\u202a-\\u202e\\u2060-\\u2069\\u3164\\ufe00-\\ufe0f\\ufeff\\uffa0]"
                    + "|\\udb40[\\udc00-\\uddef]|[<>]");

    /** 서버 응답이 들어가는 모든 텍스트를 제어·포맷 문자를 빼고 자른다. */
    public static String txt(Object value, int max) {
        String s = value == null ? "" : String.valueOf(value);
        s = INVISIBLE.matcher(s).replaceAll(" ");
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** 한글 조사 결정. 받침 있으면 "으로", 없으면(ㄹ 받침은 로) "로". */
    public static String ro(String word) {
        if (word == null || word.isEmpty()) return "로";
        char last = word.charAt(word.length() - 1);
        if (last < 0xAC00 || last > 0xD7A3) return "로";
        int jong = (last - 0xAC00) % 28;
        return (jong == 0 || jong == 8) ? "로" : "으로";
    }

    public static String modeLabel(String mode) {
        switch (mode == null ? "" : mode) {
            case "ask":
                return "실행 전 승인";
            case "allow":
            case "allowlist":
                return "허용 목록 자동 실행";
            case "auto":
                return "전체 자동 실행";
            case "read":
            case "read_only":
                return "읽기 전용";
            default:
                return "알 수 없는 권한";
        }
    }
}
