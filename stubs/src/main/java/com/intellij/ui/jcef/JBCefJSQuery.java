// Stand-in for the IntelliJ Platform API: the page-to-IDE channel. The host's `page JSON` is the page
// calling it; its handlers get the text.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class JBCefJSQuery implements Disposable {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final String name = "cefQuery_" + COUNT.incrementAndGet();
    private final JBCefBrowser browser;
    private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();

    private JBCefJSQuery(JBCefBrowser browser) { this.browser = browser; }

    public static JBCefJSQuery create(JBCefBrowser browser) {
        JBCefJSQuery q = new JBCefJSQuery(browser);
        browser.queries.add(q);
        return q;
    }

    public void addHandler(Function<? super String, ? extends Response> handler) { handlers.add(handler); }

    public String inject(String argument) {
        return "window." + name + "({request: '' + " + argument
                + ", onSuccess: function (response) {}, onFailure: function (code, message) {}});";
    }

    /** The page calls the injected function with text. */
    void call(String text) {
        for (Function<? super String, ? extends Response> h : handlers) h.apply(text);
    }

    @Override
    public void dispose() { browser.queries.remove(this); }

    public static final class Response {
        public Response(String response) {}
    }
}
