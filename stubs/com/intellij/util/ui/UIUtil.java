/* Stand-in for the IntelliJ Platform's UIUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;

/** Look-and-feel values from Swing's UIManager. */
public class UIUtil {
    public static Border getTextFieldBorder() {
        return UIManager.getBorder("TextField.border");
    }

    public static Color getEditorPaneBackground() {
        return UIManager.getColor("EditorPane.background");
    }
}
