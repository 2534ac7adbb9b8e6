/*
 * Settings page for the server address, run mode, edge executable path, insecure-http flag and
 * auto-connect flag kept in EdgeSettings. createComponent builds the Swing fields and fills them
 * through reset(), and isModified compares them with the stored state. apply writes them back and
 * then reacts to what changed. A changed server or insecure flag starts a pooled task that may log
 * out of the old server, clears the session, stops runners and reloads every open project's panel.
 */
package com.lorvinix.edge.intellij;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;

import java.time.Duration;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Cerebro Edge 설정 화면. */
public final class EdgeConfigurable implements Configurable {
    /**
     * MODES and LABELS are parallel arrays: combo index i shows LABELS[i] and stores MODES[i], so
     * both must keep the same order and length.
     */
    private static final String[] MODES = {"read", "ask", "allow", "auto"};
    private static final String[] LABELS = {
            "읽기 전용", "실행 전 승인", "허용 목록 자동 실행", "전체 자동 실행(기본, 명령을 묻지 않고 실행)"
    };

    private JBTextField server;
    private JComboBox<String> mode;
    private JBTextField exe;
    private JBCheckBox insecure;
    private JBCheckBox auto;

    @Override
    public String getDisplayName() {
        return "Cerebro Edge";
    }

    @Override
    public JComponent createComponent() {
        server = new JBTextField();
        mode = new JComboBox<>(LABELS);
        exe = new JBTextField();
        insecure = new JBCheckBox("이 컴퓨터가 아닌 http 서버 허락(사내 시험용)");
        auto = new JBCheckBox("로그인 시 신뢰한 프로젝트 폴더를 로컬 작업 환경에 자동 연결합니다. 프로젝트마다 처음 한 번 확인합니다.");
        // reset() reads the fields created just above, so it must stay after them.
        reset();
        return FormBuilder.createFormBuilder()
                .addLabeledComponent("서버 주소", server)
                .addLabeledComponent("연결할 때의 실행 권한", mode)
                .addComponent(new JBLabel("전체 자동 실행은 확인 없이 이 컴퓨터에서 명령을 실행합니다."))
                .addLabeledComponent("실행 파일 edge 경로(비우면 다운로드해 둔 것)", exe)
                .addComponent(insecure)
                .addComponent(auto)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
    }

    private int modeIndex(String m) {
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(m)) return i;
        // A null or unknown mode maps to index 3, auto, whose label marks it as the default.
        return 3;
    }

    @Override
    public boolean isModified() {
        EdgeSettings.Data d = EdgeSettings.get().getState();
        // Compares with shownServer() rather than a raw stored value, matching what reset() and
        // apply() put into the field.
        return !Objects.equals(server.getText().trim(), EdgeSettings.get().shownServer())
                || mode.getSelectedIndex() != modeIndex(d.mode)
                || !Objects.equals(exe.getText().trim(), d.executable)
                || insecure.isSelected() != d.insecureHttp
                || auto.isSelected() != d.autoConnect;
    }

    @Override
    public void apply() {
        EdgeSettings.Data d = EdgeSettings.get().getState();
        // The old URL, server and insecure flag are captured before any write, because the change
        // checks below compare against them.
        String oldUrl = EdgeHttp.serverUrl();
        String oldServer = EdgeSettings.get().shownServer();
        boolean insecChanged = insecure.isSelected() != d.insecureHttp;

        EdgeSettings.get().setServer(server.getText().trim());
        // Both sides come from shownServer(), so only a change that survives setServer's
        // normalization counts as a server change.
        boolean serverChanged = !oldServer.equals(EdgeSettings.get().shownServer());
        server.setText(EdgeSettings.get().shownServer()); // 정규화된 값으로 되돌림

        // Math.max turns a getSelectedIndex() of -1 (nothing selected) into index 0, read.
        d.mode = MODES[Math.max(0, mode.getSelectedIndex())];
        d.executable = exe.getText().trim();
        d.insecureHttp = insecure.isSelected();
        d.autoConnect = auto.isSelected();

        // 서버가 바뀌면 실제로 로그인한 서버에 로그아웃을 통지하고 세션을 비운 뒤
        // 열린 로컬 연결을 끊는다.
        if (serverChanged || insecChanged) {
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                if (serverChanged) {
                    EdgeHttp.Session old = EdgeHttp.rawSession();
                    // Logout is sent only when the session belongs to a server other than the new
                    // URL, but the session is cleared in either case.
                    if (old != null && !old.server().equals(EdgeHttp.serverUrl())) {
                        try {
                            EdgeHttp.send("POST", "/api/logout", "{}".getBytes(),
                                    "application/json", old.cookie(), old.server(), null,
                                    Duration.ofSeconds(3), EdgeHttp.LIMIT);
                        } catch (Exception ignored) {
                        }
                    }
                    EdgeHttp.setSession(null);
                }
                // When only the insecure flag changed, the logout and runner stops are skipped but
                // panels are still reloaded.
                for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                    if (serverChanged) {
                        EdgeProject.get(p).runner().stop("서버 주소가 바뀌어 로컬 연결을 해제했습니다.");
                    }
                    EdgeProject.get(p).reloadPanel();
                }
            });
        }
        // 처음 서버를 적은 것이라면 열린 패널을 다시 그린다.
        if (oldUrl == null && EdgeHttp.serverUrl() != null) {
            for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                EdgeProject.get(p).reloadPanel();
            }
        }
    }

    @Override
    public void reset() {
        EdgeSettings.Data d = EdgeSettings.get().getState();
        server.setText(EdgeSettings.get().shownServer());
        mode.setSelectedIndex(modeIndex(d.mode));
        exe.setText(d.executable);
        insecure.setSelected(d.insecureHttp);
        auto.setSelected(d.autoConnect);
    }
}
