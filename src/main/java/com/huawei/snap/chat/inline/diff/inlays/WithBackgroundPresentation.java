/*
 * Paints a rounded, translucent background rectangle for an editor inlay and can draw a wrapped
 * base presentation on top of it. Width is read lazily through an IntSupplier so it can follow the
 * base presentation's current width, while height is a plain number fixed at construction.
 * Painting fills the rectangle on a copy of the graphics and then delegates to the base. Mouse
 * clicks, moves and exits go to the superclass first and then to the base, if there is one.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.BasePresentation;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.ui.GraphicsConfig;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.IntSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * 设置Inlay的背景色
 *
 */
public class WithBackgroundPresentation extends BasePresentation {
    /**
     * Wrapped presentation painted over the background; it stays null when built with the
     * five-argument constructor, and then only the background is drawn and mouse events stop at
     * the superclass.
     */
    private InlayPresentation base;
    private Color backgroundColor;
    private float alpha;
    /**
     * Queried on every getWidth call rather than stored, so the fill width is whatever the
     * supplier returns at paint time.
     */
    private IntSupplier width;
    private int height;
    /**
     * Used as both arc width and arc height in fillRoundRect; 0 gives square corners.
     */
    private int arc;

    public WithBackgroundPresentation(Color backgroundColor, float alpha, IntSupplier width, int height,
        int arc) {
        this.backgroundColor = backgroundColor;
        this.alpha = alpha;
        this.width = width;
        this.height = height;
        this.arc = arc;
    }

    public WithBackgroundPresentation(InlayPresentation base, float alpha, int arc, Color backgroundColor) {
        // The width lambda calls base.getWidth each time, but the height is captured once here, so
        // later height changes in the base are not followed unless setHeight is called.
        this(backgroundColor, alpha, () -> base.getWidth(), base.getHeight(), arc);
        this.base = base;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width.getAsInt();
    }

    @Override
    public void paint(@NotNull Graphics2D graphics, @NotNull TextAttributes textAttributes) {
        // The antialiasing, alpha and colour are set on this copy, so the caller's Graphics2D
        // keeps its own settings.
        Graphics g = graphics.create();
        // A null colour skips the fill, leaving only the base to paint.
        if (backgroundColor != null) {
            GraphicsConfig config = GraphicsUtil.setupAAPainting(g);
            GraphicsUtil.paintWithAlpha(g, alpha);
            g.setColor(backgroundColor);
            // Fills from the presentation origin; for example, width 40, height 16 and arc 6 give
            // a 40x16 rectangle with 6-pixel rounded corners.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
            config.restore();
        }

        if (base != null) {
            // Painted after the fill so the base's content sits on top of the background.
            base.paint(graphics, textAttributes);
        }

        g.dispose();
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent event, @NotNull Point translated) {
        super.mouseClicked(event, translated);
        if (base != null) {
            base.mouseClicked(event, translated);
        }
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent event, @NotNull Point translated) {
        super.mouseMoved(event, translated);
        if (base != null) {
            base.mouseMoved(event, translated);
        }
    }

    @Override
    public void mouseExited() {
        super.mouseExited();
        if (base != null) {
            base.mouseExited();
        }
    }

    public InlayPresentation getBase() {
        return base;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getArc() {
        return arc;
    }

    public void setBase(InlayPresentation base) {
        this.base = base;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Replaces the width source, including the lambda tied to the base, so calling setBase alone
     * does not change the reported width.
     */
    public void setWidth(IntSupplier width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setArc(int arc) {
        this.arc = arc;
    }
}
