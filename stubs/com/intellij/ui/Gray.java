/* Stand-in for the IntelliJ Platform's Gray colours (not in the kotlin-compiler jar): only the shades the plug-in uses. */
package com.intellij.ui;

import java.awt.Color;

/** Grey shades: {@code _N} is the colour with red, green and blue all N. */
public final class Gray extends Color {
    public static final Gray _120 = new Gray(120);

    public static final Gray _135 = new Gray(135);

    private Gray(int level) {
        super(level, level, level);
    }
}
