// Stand-in for the IDE itself: loads the plugin as META-INF/plugin.xml registers it, opens a project folder
// and takes the user's gestures as typed commands, one a line (see the README).
package stubs;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.trustedProjects.TrustedProjectsListener;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.notification.Notification;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.JBColor;
import com.intellij.ui.content.Content;
import com.intellij.ui.jcef.JBCefBrowser;
import org.w3c.dom.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class Host {
    public final Project project;
    private final List<IdeaPluginDescriptor> plugins = PluginManagerCore.plugins();

    private Host(Project project) { this.project = project; }

    public static void main(String[] args) throws Exception {
        String folder = ".";
        boolean trusted = true;
        for (String a : args) {
            if (a.equals("--untrusted")) trusted = false;
            else folder = a;
        }
        Host host = open(folder, trusted);
        Ui.show("준비됨: " + host.project.getBasePath());
        // Answers go straight to the dialog waiting for them, even while another command still runs.
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().equals("answer") || line.trim().startsWith("answer ")) host.command(line.trim());
                    else commands.add(line.trim());
                }
            } catch (Exception ignored) {
                // standard input closed
            }
            commands.add("quit");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        for (String line; !(line = commands.take()).equals("quit"); ) {
            try {
                host.command(line);
            } catch (Exception e) {
                Ui.show("오류: " + e);
            }
        }
        host.close();
        System.exit(0);
    }

    /** Opens the folder as a project: widgets and tool windows as registered, then the startup activities. */
    public static Host open(String folder, boolean trusted) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Ui.reset();
        Host h = new Host(new Project(Paths.get(folder).toAbsolutePath().normalize().toString(), trusted));
        ProjectManager.getInstance().opened(h.project);
        for (Element e : h.all("statusBarWidgetFactory")) {
            StatusBarWidgetFactory f = (StatusBarWidgetFactory) make(e.getAttribute("implementation"));
            // Each registered widget factory gets a widget at once; the IDE first asks the
            // factory's isAvailable(project) and skips the widget when that is false.
            WindowManager.getInstance().getStatusBar(h.project).addWidget(f.createWidget(h.project));
        }
        for (Element e : h.all("toolWindow"))
            ToolWindowManager.getInstance(h.project).register(e.getAttribute("id"), (ToolWindowFactory) make(e.getAttribute("factoryClass")));
        for (Element e : h.all("postStartupActivity"))
            ((StartupActivity) make(e.getAttribute("implementation"))).runActivity(h.project);
        return h;
    }

    private List<Element> all(String tag) {
        List<Element> out = new ArrayList<>();
        for (IdeaPluginDescriptor d : plugins) out.addAll(d.elements(tag));
        return out;
    }

    private static Object make(String type) throws Exception {
        return Class.forName(type).getDeclaredConstructor().newInstance();
    }

    /** One typed command; false to quit. */
    public boolean command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "" -> { }
            case "settings" -> edt(() -> settings(rest));
            case "action" -> action(rest.split("\\s+"));
            case "answer" -> Ui.answer(rest);
            case "do" -> edt(() -> { if (!Notification.perform(rest)) Ui.show("그런 알림 동작이 없습니다: " + rest); });
            case "click" -> edt(this::click);
            case "choose" -> edt(() -> { if (!JBPopup.choose(Integer.parseInt(rest.trim()))) Ui.show("그런 팝업 항목이 없습니다"); });
            case "toolwindow" -> edt(() -> window().show());
            case "press" -> edt(() -> press(rest));
            case "page" -> { for (JBCefBrowser b : JBCefBrowser.LIVE) b.pagePosts(rest); }
            case "theme" -> {
                JBColor.setBright(!rest.equals("dark"));
                edt(() -> ApplicationManager.getApplication().getMessageBus().syncPublisher(LafManagerListener.TOPIC)
                        .lookAndFeelChanged(LafManager.getInstance()));
            }
            case "trust" -> {
                project.setTrusted(true);
                ApplicationManager.getApplication().getMessageBus().syncPublisher(TrustedProjectsListener.TOPIC).onProjectTrusted(project);
            }
            case "close" -> close();
            case "quit" -> { return false; }
            default -> Ui.show("명령: settings [server=URL mode=0..3 exe=PATH insecure=true|false auto=true|false], "
                    + "action ID [FILE [FROM TO]], answer [N|TEXT], do TEXT, click, choose N, toolwindow, press TEXT, "
                    + "page JSON, theme dark|light, trust, close, quit");
        }
        return true;
    }

    private static void edt(Runnable r) { ApplicationManager.getApplication().invokeAndWait(r); }

    private ToolWindow window() {
        return ToolWindowManager.getInstance(project).getToolWindow(all("toolWindow").get(0).getAttribute("id"));
    }

    /** The settings page as the IDE shows it: fields filled from the words, OK pressed, the fields printed. */
    private void settings(String words) {
        Configurable page;
        try {
            page = (Configurable) make(all("applicationConfigurable").get(0).getAttribute("instance"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The IDE calls reset() after createComponent() and disposeUIResources() when the dialog
        // closes; neither happens here, so the fields start from whatever createComponent() filled
        // in.
        List<Component> parts = new ArrayList<>();
        collect(page.createComponent(), parts);
        List<JTextField> texts = new ArrayList<>();
        List<JCheckBox> boxes = new ArrayList<>();
        JComboBox<?> combo = null;
        for (Component c : parts) {
            if (c instanceof JTextField t) texts.add(t);
            if (c instanceof JCheckBox b) boxes.add(b);
            if (c instanceof JComboBox<?> b) combo = b;
        }
        for (String kv : words.isBlank() ? new String[0] : words.trim().split("\\s+")) {
            String[] p = kv.split("=", 2);
            String v = p.length > 1 ? p[1] : "";
            switch (p[0]) {
                case "server" -> texts.get(0).setText(v);
                case "exe" -> texts.get(1).setText(v);
                case "mode" -> combo.setSelectedIndex(Integer.parseInt(v));
                case "insecure" -> boxes.get(0).setSelected(Boolean.parseBoolean(v));
                case "auto" -> boxes.get(1).setSelected(Boolean.parseBoolean(v));
                default -> Ui.show("모르는 설정: " + p[0]);
            }
        }
        if (!words.isBlank()) {
            if (page.isModified()) page.apply();
            Ui.show(page.getDisplayName() + " 설정: " + (page.isModified() ? "저장하지 못함" : "저장함"));
        }
        Ui.show("server=" + texts.get(0).getText() + " mode=" + combo.getSelectedIndex() + "(" + combo.getSelectedItem()
                + ") exe=" + texts.get(1).getText() + " insecure=" + boxes.get(0).isSelected() + " auto=" + boxes.get(1).isSelected());
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container k && !(c instanceof JComboBox<?>)) for (Component x : k.getComponents()) collect(x, out);
    }

    /** Runs a registered action by id (or the part after its last dot), with a file and a selection as context. */
    private void action(String[] a) throws Exception {
        Element found = null;
        // An id also matches by its part after a dot, and the last match in plugin order wins; the
        // IDE looks an action up by its exact id.
        for (Element e : all("action")) if (e.getAttribute("id").equals(a[0]) || e.getAttribute("id").endsWith("." + a[0])) found = e;
        if (found == null) { Ui.show("그런 동작이 없습니다: " + a[0]); return; }
        // A new action instance is made on every run; the IDE creates one instance per registered
        // action and reuses it.
        AnAction action = (AnAction) make(found.getAttribute("class"));
        Map<DataKey<?>, Object> data = new HashMap<>();
        if (a.length > 1) {
            Path file = Paths.get(project.getBasePath()).resolve(a[1]).normalize();
            VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(file.toString());
            if (vf == null) { Ui.show("그런 파일이 없습니다: " + file); return; }
            data.put(CommonDataKeys.VIRTUAL_FILE, vf);
            if (a.length > 3) {
                Document doc = new Document(Files.readString(file));
                int from = doc.getLineStartOffset(Integer.parseInt(a[2]) - 1);
                int to = doc.getLineEndOffset(Integer.parseInt(a[3]) - 1);
                data.put(CommonDataKeys.EDITOR, new Editor(doc, new SelectionModel(doc, from, to)));
            }
        }
        AnActionEvent event = new AnActionEvent(project, data);
        if (action.getActionUpdateThread() == ActionUpdateThread.BGT) action.update(event);
        else edt(() -> action.update(event));
        if (!event.getPresentation().isEnabledAndVisible()) { Ui.show("동작 " + a[0] + ": 숨김 또는 비활성"); return; }
        edt(() -> action.actionPerformed(event));
    }

    private void click() {
        String id = all("statusBarWidgetFactory").get(0).getAttribute("id");
        StatusBarWidget w = WindowManager.getInstance().getStatusBar(project).getWidget(id);
        // The event's source is a new JPanel outside any window, at point 0,0, not the widget's
        // own component as in the IDE.
        w.getPresentation().getClickConsumer().consume(
                new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false));
    }

    private void press(String text) {
        List<Component> parts = new ArrayList<>();
        for (Content c : window().getContentManager().getContents()) collect(c.getComponent(), parts);
        for (Component c : parts) {
            if (c instanceof JButton b && text.equals(b.getText())) { b.doClick(); return; }
        }
        Ui.show("그런 단추가 없습니다: " + text);
    }

    /** Closes the project: tool window contents, then its Disposable services. */
    public void close() {
        if (project.isDisposed()) return;
        edt(() -> {
            for (Content c : window().getContentManager().getContents()) Disposer.dispose(c);
        });
        project.markDisposed();
        for (Object s : project.services()) if (s instanceof Disposable d) Disposer.dispose(d);
        ProjectManager.getInstance().closed(project);
        Ui.show("프로젝트 닫힘: " + project.getBasePath());
    }
}
