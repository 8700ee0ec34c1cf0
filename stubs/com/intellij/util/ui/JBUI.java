/* Stand-in for the IntelliJ Platform's JBUI (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import java.awt.Insets;

public class JBUI {
    public static Insets insets(int all) {
        return new Insets(all, all, all, all);
    }

    public static Insets insets(int top, int left, int bottom, int right) {
        return new Insets(top, left, bottom, right);
    }
}
