// Stand-in for the IntelliJ Platform API and for JCEF's renderer: a browser over the real org.cef handler API
// that asks the request handlers before it navigates, loads a document and the same-origin files it names
// through the resource handlers, prints what was served, and prints what JavaScript the page is sent.
// It runs no JavaScript.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.StubCefRequest;
import org.cef.network.StubCefResponse;
import stubs.Ui;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class JBCefBrowser implements Disposable {
    /** Browsers not yet disposed, for the host's `page` command. */
    public static final List<JBCefBrowser> LIVE = new CopyOnWriteArrayList<>();
    private static final Pattern LINKS = Pattern.compile("\\b(?:src|href)=\"([^\"#]+)\"");
    private static final Pattern POSTED = Pattern.compile("(?s)^window\\.postMessage\\((.*), '\\*'\\);$");

    final List<JBCefJSQuery> queries = new CopyOnWriteArrayList<>();
    private final JBCefClient client = new JBCefClient();
    private final JComponent component = new JPanel();
    private final CefBrowser cef;
    private final CefFrame frame;
    private volatile String url;

    private JBCefBrowser() {
        // Only loadURL, executeJavaScript and getURL work on this proxy, and any other CefBrowser
        // method throws UnsupportedOperationException, unlike a real browser.
        cef = proxy(CefBrowser.class, (name, args) -> switch (name) {
            case "loadURL" -> { loadURL((String) args[0]); yield null; }
            case "executeJavaScript" -> { run((String) args[0]); yield null; }
            case "getURL" -> url;
            default -> throw new UnsupportedOperationException(name);
        });
        frame = proxy(CefFrame.class, (name, args) -> switch (name) {
            case "isMain" -> true;
            case "getURL" -> url;
            case "executeJavaScript" -> { run((String) args[0]); yield null; }
            default -> throw new UnsupportedOperationException(name);
        });
        LIVE.add(this);
    }

    private interface Call { Object on(String name, Object[] args); }

    private static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> switch (m.getName()) {
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == args[0];
            case "toString" -> type.getSimpleName();
            default -> call.on(m.getName(), args);
        }));
    }

    public static Builder createBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setOffScreenRendering(boolean b) { return this; }

        public Builder setCreateImmediately(boolean b) { return this; }

        public JBCefBrowser build() { return new JBCefBrowser(); }
    }

    public CefBrowser getCefBrowser() { return cef; }

    public JBCefClient getJBCefClient() { return client; }

    public JComponent getComponent() { return component; }

    public void createImmediately() {}

    /**
     * Runs synchronously on the caller's thread and finishes before returning, where CEF loads
     * asynchronously; only double-quoted src and href links with the same scheme and authority are
     * fetched as subresources.
     */
    public void loadURL(String address) {
        CefRequest nav = new StubCefRequest(address, "GET");
        for (CefRequestHandler h : client.requests) {
            if (h.onBeforeBrowse(cef, frame, nav, false, false)) {
                Ui.show("브라우저: 이동 막음 " + address);
                return;
            }
        }
        url = address;
        for (CefLoadHandler h : client.loads) h.onLoadStart(cef, frame, CefRequest.TransitionType.TT_EXPLICIT);
        byte[] doc = fetch(address, true);
        if (doc != null) {
            URI base = URI.create(address);
            Matcher m = LINKS.matcher(new String(doc, StandardCharsets.UTF_8));
            while (m.find()) {
                URI u = base.resolve(m.group(1));
                if (base.getScheme().equals(u.getScheme()) && base.getAuthority().equals(u.getAuthority())) fetch(u.toString(), false);
            }
        }
        // The status is 404 for any blocked or failed document and 200 otherwise, not the real
        // response code, and onLoadError is never called.
        for (CefLoadHandler h : client.loads) h.onLoadEnd(cef, frame, doc == null ? 404 : 200);
    }

    /** One resource through the request handlers; its body, or null when it was blocked or not 200. */
    private byte[] fetch(String address, boolean navigation) {
        CefRequest req = new StubCefRequest(address, "GET");
        CefResourceRequestHandler rrh = null;
        for (CefRequestHandler h : client.requests) {
            rrh = h.getResourceRequestHandler(cef, frame, req, navigation, false, url, new BoolRef(false));
            if (rrh != null) break;
        }
        CefResourceHandler rh = rrh == null || rrh.onBeforeResourceLoad(cef, frame, req) ? null : rrh.getResourceHandler(cef, frame, req);
        CefCallback done = new CefCallback() {
            @Override public void Continue() {}
            @Override public void cancel() {}
        };
        // The callback does nothing, so a handler that returns true and calls Continue later is
        // read at once instead of awaited.
        if (rh == null || !rh.processRequest(req, done)) {
            Ui.show("브라우저: 막음 " + address);
            return null;
        }
        StubCefResponse res = new StubCefResponse();
        rh.getResponseHeaders(res, new IntRef(), new StringRef());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        IntRef read = new IntRef();
        while (rh.readResponse(buf, buf.length, read, done)) body.write(buf, 0, read.get());
        String policy = navigation ? " 정책: " + res.getHeaderByName("Content-Security-Policy") : "";
        Ui.show("브라우저: " + res.getStatus() + " " + URI.create(address).getPath() + " " + res.getMimeType() + " " + body.size() + "바이트" + policy);
        return res.getStatus() == 200 ? body.toByteArray() : null;
    }

    private void run(String script) {
        Matcher m = POSTED.matcher(script);
        Ui.show("페이지 <- " + (m.matches() ? m.group(1) : script));
    }

    /** The host's part: the page posts text through every query of this browser. */
    public void pagePosts(String text) {
        for (JBCefJSQuery q : queries) q.call(text);
    }

    @Override
    public void dispose() { LIVE.remove(this); }
}
