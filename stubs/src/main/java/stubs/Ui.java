// Stand-in for the IDE's screen: what the plugin shows the user is printed one line each, and the user's
// answers to dialogs wait in a queue until a dialog takes them.
package stubs;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

    /** A new IDE run starts with an empty screen and no answers typed. */
    public static void reset() {
        SHOWN.clear();
        ANSWERS.clear();
    }

    /** The next answer, waiting for one to be typed (the host reads answers on their own thread). */
    public static String ask() {
        try {
            String a = ANSWERS.poll(Long.getLong("stubs.answerWait", 3600), TimeUnit.SECONDS);
            return a == null ? "" : a;
        } catch (InterruptedException e) {
            return "";
        }
    }
}
