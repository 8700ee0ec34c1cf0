/* Stand-in for the IntelliJ Platform's SimpleTextAttributes (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

/** A font style and foreground colour for a piece of text. */
public class SimpleTextAttributes {
    public static final int STYLE_PLAIN = Font.PLAIN;

    public static final int STYLE_UNDERLINE = 1 << 2;

    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);

    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

    public static final SimpleTextAttributes LINK_PLAIN_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN,
        new Color(88, 157, 246));

    private final int style;

    private final Color fgColor;

    public SimpleTextAttributes(int style, Color fgColor) {
        this.style = style;
        this.fgColor = fgColor;
    }

    public int getStyle() {
        return style;
    }

    public Color getFgColor() {
        return fgColor;
    }
}
