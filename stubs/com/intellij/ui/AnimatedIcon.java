/* Stand-in for the IntelliJ Platform's animated icon (the loading spinner); the host draws nothing. */
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AnimatedIcon implements Icon {
    private static final int SIZE = 16;

    /**
     * Draws nothing; the platform's icon animates.
     */
    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }

    public static class Default extends AnimatedIcon {
    }
}
