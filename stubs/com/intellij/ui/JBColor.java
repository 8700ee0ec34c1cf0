/* Stand-in for the IDE's theme-aware colour: a plain AWT colour (the host has one light theme). */
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final Color gray = new JBColor(Color.GRAY);

    public JBColor(Color color) {
        super(color.getRGB(), true);
    }
}
