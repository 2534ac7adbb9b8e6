// Stand-in for the IntelliJ Platform API: scaled borders.
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
    private JBUI() {}

    public static final class Borders {
        private Borders() {}

        public static Border empty(int size) { return new EmptyBorder(size, size, size, size); }
    }
}
