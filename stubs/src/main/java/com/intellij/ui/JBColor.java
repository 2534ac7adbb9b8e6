// Stand-in for the IntelliJ Platform API: whether the current look and feel is a light one.
package com.intellij.ui;

public final class JBColor {
    private JBColor() {}

    private static volatile boolean bright = true;

    public static boolean isBright() { return bright; }

    /** The host's part: the theme switches. */
    public static void setBright(boolean b) { bright = b; }
}
