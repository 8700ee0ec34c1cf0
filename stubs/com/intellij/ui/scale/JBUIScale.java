/* Stand-in for the IDE's UI scale (the host scales by 1). */
package com.intellij.ui.scale;

public final class JBUIScale {
    private JBUIScale() {
    }

    /**
     * Returns value unscaled; the IDE multiplies by its scale.
     */
    public static int scale(int value) {
        return value;
    }
}
