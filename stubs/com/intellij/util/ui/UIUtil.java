/* Stand-in for the IntelliJ Platform's UIUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.border.Border;

public final class UIUtil {
    private UIUtil() {
    }

    /** The font, or a dialog font of the same style and size when the font cannot show the text. */
    public static Font getFontWithFallbackIfNeeded(Font font, String text) {
        if (font.canDisplayUpTo(text) == -1) {
            return font;
        }
        return new Font(Font.DIALOG, font.getStyle(), font.getSize());
    }

    public static Border getTextFieldBorder() {
        return UIManager.getBorder("TextField.border");
    }

    public static Color getEditorPaneBackground() {
        return UIManager.getColor("EditorPane.background");
    }

    /** Runs the action now when on the event dispatch thread, else later on it. */
    public static void invokeLaterIfNeeded(Runnable runnable) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(runnable);
        }
    }

    /** The theme the host runs: light, or dark after the host's `theme dark`. */
    public static volatile boolean underDarcula;

    public static boolean isUnderDarcula() {
        return underDarcula;
    }
}
