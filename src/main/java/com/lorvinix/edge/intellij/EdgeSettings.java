/*
 * Application-wide settings that the platform persists through getState and loadState, stored in
 * cerebro-edge.xml with roaming disabled. The server address falls back to a built-in default that
 * is read once from a resource when the class loads. Consent keys are kept in a bounded list, and
 * the mode is normalized to one of four known values.
 */
package com.lorvinix.edge.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 앱 전역(프로젝트 무관) 설정 상태. */
@State(name = "CerebroEdgeSettings", storages = @Storage(value = "cerebro-edge.xml", roamingType = RoamingType.DISABLED))
public final class EdgeSettings implements PersistentStateComponent<EdgeSettings.Data> {

    /**
     * The platform serializes these public fields, and fields absent from storage keep the
     * defaults shown.
     */
    public static final class Data {
        /** 사용자가 입력한 서버 주소. 비어 있으면 내장 기본값. */
        public String server = "";
        /** 패널 권한 모드: read / ask / allow / auto(기본). 그 밖의 값은 auto 로 취급. */
        public String mode = "auto";
        public String executable = "";      // cerebro-edge 실행 파일 경로
        public boolean insecureHttp = false; // http 서버 허용(기본 off)
        public boolean autoConnect = true;   // 자동 로컬 연결
        /** 연결 동의 키 목록(consentKey 형식, 최대 200개). */
        public List<String> consent = new ArrayList<>();
        public String exeSha = ""; // 확인된 실행 파일의 sha256
    }

    /**
     * Replaced as a whole by loadState, so callers should read data through this instance rather
     * than keep a reference to it.
     */
    private Data data = new Data();

    public static EdgeSettings get() {
        return ApplicationManager.getApplication().getService(EdgeSettings.class);
    }

    @Override public Data getState() { return data; }
    @Override public void loadState(Data state) { this.data = state; }

    /** 리소스 /default-server.txt 의 내장 기본 서버 주소(없거나 읽지 못하면 빈 문자열). */
    private static final String BUILT_IN = builtIn();
    /**
     * Returns an empty string both when the resource is missing (null stream) and when reading
     * fails; otherwise the content is trimmed.
     */
    private static String builtIn() {
        try (InputStream in = EdgeSettings.class.getResourceAsStream("/default-server.txt")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) { return ""; }
    }
    /** 표시할 서버 주소 — 사용자 값 우선, 비어 있으면 내장 기본값. */
    String shownServer() {
        // For example, a stored "  " trims to empty and the built-in value is shown instead.
        String u = data.server == null ? "" : data.server.trim();
        return u.isEmpty() ? BUILT_IN : u;
    }
    /** 내장 기본값과 같으면 빈 값으로 저장해 기본값을 따라가게 한다. */
    void setServer(String v) { data.server = v.equals(BUILT_IN) ? "" : v; }
    /** http 허용 설정이 켜져 있거나 내장 기본 서버이면 true. */
    boolean httpAllowed(String server) {
        // An empty built-in value never grants http; otherwise the server must equal the built-in
        // value exactly.
        return data.insecureHttp || (!BUILT_IN.isEmpty() && BUILT_IN.equals(server));
    }
    /** 동의 키 — 세 값을 '|' 로 잇는다. */
    static String consentKey(String server, String user, String folder) {
        // For example, consentKey("s", "u", "f") gives "s|u|f".
        return server + "|" + user + "|" + folder;
    }
    /**
     * Synchronized on the same instance as addConsent, so a lookup never runs in the middle of an
     * add-and-trim.
     */
    synchronized boolean hasConsent(String key) {
        return data.consent != null && data.consent.contains(key);
    }
    /**
     * A null list is recreated and duplicates are skipped. When a 201st key is added, index 0, the
     * oldest key, is removed.
     */
    synchronized void addConsent(String key) {
        if (data.consent == null) data.consent = new ArrayList<>();
        if (!data.consent.contains(key)) data.consent.add(key);
        while (data.consent.size() > 200) data.consent.remove(0); // 최대 200개 유지(오래된 것부터 삭제)
    }
    /**
     * Null and unrecognised values both come back as "auto".
     */
    public String mode() {
        String m = data.mode == null ? "auto" : data.mode;
        switch (m) { case "read": case "ask": case "allow": case "auto": return m; default: return "auto"; }
    }
}
