/* Stand-in for the IntelliJ Platform's UISettings (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UISettings {
    /**
     * Always turns text antialiasing on, unlike the IDE, which follows the user's setting.
     */
    public static void setupAntialiasing(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
}
