/* Stand-in for the IntelliJ Platform's GraphicsUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import com.intellij.openapi.ui.GraphicsConfig;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public final class GraphicsUtil {
    private GraphicsUtil() {
    }

    public static GraphicsConfig setupAAPainting(Graphics g) {
        return new GraphicsConfig(g).setAntialiasing(true);
    }

    /** The width of the text in the font, antialiased with fractional metrics. */
    public static int stringWidth(String text, Font font) {
        return (int) font.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth();
    }

    public static void paintWithAlpha(Graphics g, float alpha) {
        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }
}
