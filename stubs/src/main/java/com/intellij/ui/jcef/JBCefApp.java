// Stand-in for the IntelliJ Platform API: whether JCEF is there (ide.browser.jcef.enabled, default true) and
// its remote debugging port (ide.browser.jcef.debug.port).
package com.intellij.ui.jcef;

public final class JBCefApp {
    private static final JBCefApp INSTANCE = new JBCefApp();

    public static boolean isSupported() { return Boolean.parseBoolean(System.getProperty("ide.browser.jcef.enabled", "true")); }

    public static JBCefApp getInstance() { return INSTANCE; }

    public Integer getRemoteDebuggingPort() { return Integer.getInteger("ide.browser.jcef.debug.port"); }
}
