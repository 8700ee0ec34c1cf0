/* Stand-in for the IDE's UI helpers (the host runs the light theme). */
package com.intellij.util.ui;

public final class UIUtil {
    private UIUtil() {
    }

    public static boolean isUnderDarcula() {
        return false;
    }
}
