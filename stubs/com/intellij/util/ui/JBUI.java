/* Stand-in for the IntelliJ Platform's JBUI (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import java.awt.Font;
import java.awt.Insets;

public class JBUI {
    public static Insets emptyInsets() {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * Unscaled here; the platform's JBUI scales insets by the UI scale.
     */
    public static Insets insets(int all) {
        return new Insets(all, all, all, all);
    }

    public static Insets insets(int top, int left, int bottom, int right) {
        return new Insets(top, left, bottom, right);
    }

    /** Empty and line borders (the host scales by 1). */
    /** The fonts of the look and feel. */
    public static final class Fonts {
        private Fonts() {
        }

        /** The label font two points smaller. */
        public static Font smallFont() {
            Font label = javax.swing.UIManager.getFont("Label.font");
            Font base = label == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : label;
            return base.deriveFont(base.getSize2D() - 2);
        }
    }

    /** Empty borders (the host scales by 1). */
    public static final class Borders {
        private Borders() {
        }

        public static javax.swing.border.Border empty(int offset) {
            return javax.swing.BorderFactory.createEmptyBorder(offset, offset, offset, offset);
        }

        public static javax.swing.border.Border emptyLeft(int offset) {
            return javax.swing.BorderFactory.createEmptyBorder(0, offset, 0, 0);
        }

        /** A line of the colour with the given widths on each side. */
        public static javax.swing.border.Border customLine(java.awt.Color color, int top, int left, int bottom,
            int right) {
            return javax.swing.BorderFactory.createMatteBorder(top, left, bottom, right, color);
        }
    }
}
