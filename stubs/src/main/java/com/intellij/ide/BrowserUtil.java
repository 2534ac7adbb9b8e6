// Stand-in for the IntelliJ Platform API: opens an address in the system browser; here it prints it.
package com.intellij.ide;

import stubs.Ui;

public final class BrowserUtil {
    private BrowserUtil() {}

    public static void browse(String url) { Ui.show("브라우저 열기: " + url); }
}
