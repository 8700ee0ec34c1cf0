/* Stand-in for the IntelliJ Platform's JBColor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import java.awt.Color;

/** A colour with a light and a dark variant; the host's theme is light. */
public class JBColor extends Color {
    public static final JBColor GREEN = new JBColor(Color.GREEN, new Color(98, 150, 85));

    public static final JBColor RED = new JBColor(Color.RED, new Color(188, 63, 60));

    public static final JBColor gray = new JBColor(Color.GRAY, Color.GRAY);

    public JBColor(Color regular, Color dark) {
        // Drops the dark variant, which the platform uses under dark themes.
        super(regular.getRGB(), regular.getAlpha() != 255);
    }

    /** The colour of component borders. */
    public static Color border() {
        return new JBColor(new Color(0xD1D1D1), new Color(0x323232));
    }

    /** The look and feel's colour of the key, else the default colour. */
    public static JBColor namedColor(String propertyName, Color defaultColor) {
        Color named = javax.swing.UIManager.getColor(propertyName);
        Color color = named == null ? defaultColor : named;
        return new JBColor(color, color);
    }
}
