// Stand-in for the IntelliJ Platform API: the handlers a browser consults.
package com.intellij.ui.jcef;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JBCefClient {
    final List<CefRequestHandler> requests = new CopyOnWriteArrayList<>();
    final List<CefLoadHandler> loads = new CopyOnWriteArrayList<>();

    public JBCefClient addRequestHandler(CefRequestHandler h, CefBrowser b) { requests.add(h); return this; }

    /** The browser runs no JavaScript, so no page ever asks for a popup that this handler would refuse. */
    public JBCefClient addLifeSpanHandler(CefLifeSpanHandler h, CefBrowser b) { return this; }

    public JBCefClient addLoadHandler(CefLoadHandler h, CefBrowser b) { loads.add(h); return this; }
}
