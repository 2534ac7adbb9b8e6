/*
 * Builds the tool window's content. When the IDE runtime lacks JCEF, it shows a text panel with a
 * button that opens the server's web page in an external browser. Otherwise it builds an
 * EdgePanel, hands it to the per-project EdgeProject holder, and ties the panel's lifetime to the
 * content so the holder is cleared when the content is disposed. Any failure while building the
 * panel is logged and replaced by a label that shows the error text.
 */
package com.lorvinix.edge.intellij;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** "Cerebro Edge" 도구 창 — 내장 브라우저(JCEF)가 없으면 대체 화면을 띄운다. */
public final class EdgeToolWindowFactory implements ToolWindowFactory, DumbAware {
    private static final Logger LOG = Logger.getInstance(EdgeToolWindowFactory.class);

    @Override
    public void createToolWindowContent(Project project, ToolWindow toolWindow) {
        // 내장 브라우저(JCEF)가 없는 IDE 런타임은 미리 판단해 대체 화면을 띄운다.
        boolean jcef = JBCefApp.isSupported();
        LOG.info("Cerebro Edge 도구 창: JCEF " + (jcef ? "있음" : "없음"));
        // Returning here means EdgePanel is never built, so the project's EdgeProject holder never
        // receives a panel.
        if (!jcef) {
            toolWindow.getContentManager().addContent(
                    ContentFactory.getInstance().createContent(noJcef(), "", false));
            return;
        }
        EdgePanel panel;
        try {
            panel = new EdgePanel(project);
        } catch (Throwable e) {
            LOG.warn("Cerebro Edge 도구 창을 만들지 못했습니다", e);
            JPanel fallback = new JPanel();
            fallback.add(new JLabel("도구 창을 만들지 못했습니다: " + EdgeHttp.txt(e.toString(), 200)));
            toolWindow.getContentManager().addContent(
                    ContentFactory.getInstance().createContent(fallback, "", false));
            return;
        }
        LOG.info("Cerebro Edge 도구 창: 화면을 띄웠습니다");
        // The panel is registered with the project holder before the content is added, so the
        // holder refers to it as soon as it is shown.
        EdgeProject.get(project).setPanel(panel);
        Content content = ContentFactory.getInstance().createContent(panel.component(), "", false);
        // Disposing the content disposes the panel, and the child registered on the next line runs
        // on that same disposal to clear the holder, so it never keeps a disposed panel.
        content.setDisposer(panel);
        Disposer.register(content, () -> EdgeProject.get(project).setPanel(null));
        toolWindow.getContentManager().addContent(content);
    }

    /** JCEF가 없는 IDE에서 보여 줄 대체 화면 — '브라우저로 열기'만 제공한다. */
    private static JPanel noJcef() {
        final JTextArea text = new JTextArea(
                "이 IDE 실행 환경에는 내장 브라우저(JCEF)가 없어 대화 화면을 띄울 수 없습니다"
                        + "(일부 배포판·원격 개발의 클라이언트).\n\n"
                        + "우회: 아래 단추로 서버의 웹 화면을 브라우저에서 열고, 로컬을 연결하려면 "
                        + "터미널에서 edge login <서버 주소> 뒤 edge connect <프로젝트 폴더> 를 실행합니다.\n"
                        + "IDE 를 JCEF 가 든 런타임으로 실행하면(동작 찾기의 Choose Boot Java Runtime for the IDE) "
                        + "도구 창이 뜹니다.");
        // A read-only, word-wrapped, non-opaque text area is used so the long message wraps like
        // label text.
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        JButton open = new JButton("브라우저로 열기");
        open.addActionListener(ev -> {
            String server = EdgeHttp.serverUrl();
            // When no server address is known, the button does nothing.
            if (server != null) BrowserUtil.browse(server);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.add(open);
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.add(text, BorderLayout.CENTER);
        body.add(buttons, BorderLayout.SOUTH);
        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(JBUI.Borders.empty(12));
        // Placing the body in NORTH keeps it at its preferred height at the top instead of
        // stretching it over the whole window.
        root.add(body, BorderLayout.NORTH);
        return root;
    }
}
