/* Stand-in for the IDE's scaled borders: plain Swing borders. */
package com.intellij.util.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
    private JBUI() {
    }

    public static final class Borders {
        private Borders() {
        }

        public static Border empty(int offset) {
            return BorderFactory.createEmptyBorder(offset, offset, offset, offset);
        }

        public static Border emptyLeft(int offset) {
            return BorderFactory.createEmptyBorder(0, offset, 0, 0);
        }
    }
}
