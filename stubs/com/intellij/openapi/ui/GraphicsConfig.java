/* Stand-in for the IntelliJ Platform's GraphicsConfig (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

/** Rendering settings changed on a graphics context, put back by restore(). */
public class GraphicsConfig {
    private final Graphics2D g;

    private final Map<?, ?> hints;

    private final Composite composite;

    public GraphicsConfig(Graphics g) {
        this.g = (Graphics2D) g;
        this.hints = (Map<?, ?>) this.g.getRenderingHints().clone();
        this.composite = this.g.getComposite();
    }

    public GraphicsConfig setAntialiasing(boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        return this;
    }

    public void restore() {
        g.setRenderingHints(hints);
        g.setComposite(composite);
    }
}
