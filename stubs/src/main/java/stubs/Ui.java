// Stand-in for the IDE's screen: what the plugin shows the user is printed one line each, and the user's
// answers to dialogs wait in a queue until a dialog takes them.
package stubs;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class Ui {
    private Ui() {}

    /** Every line shown so far, for whoever drives the host. */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<String> ANSWERS = new LinkedBlockingQueue<>();

    public static void show(String line) {
        String one = line.replace("\r", "").replace("\n", " / ");
        SHOWN.add(one);
        System.out.println(one);
    }

    public static void answer(String text) { ANSWERS.add(text); }

    /**
     * The next answer, waiting for one to be typed. On the event thread the wait runs a nested event
     * loop, as a modal dialog does, so the rest of the IDE keeps working meanwhile.
     */
    public static String ask() {
        if (!EventQueue.isDispatchThread()) return take();
        AtomicReference<String> got = new AtomicReference<>("");
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Thread t = new Thread(() -> { got.set(take()); loop.exit(); }, "dialog-answer");
        t.setDaemon(true);
        t.start();
        if (!loop.enter()) try { t.join(); } catch (InterruptedException ignored) { }
        return got.get();
    }

    private static String take() {
        try {
            String a = ANSWERS.poll(Long.getLong("stubs.answerWait", 3600), TimeUnit.SECONDS);
            return a == null ? "" : a;
        } catch (InterruptedException e) {
            return "";
        }
    }
}
