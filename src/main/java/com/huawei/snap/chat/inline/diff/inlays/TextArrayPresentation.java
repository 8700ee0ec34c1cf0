/*
 * Paints a block of text lines over a background, one line per row of fixed height. The
 * background, size and corners come from WithBackgroundPresentation, whose height is the line
 * count times the line height; paint draws that first, then draws each line vertically centered in
 * its row and cut at the visible edge of the parent component. Font metrics come from the parent
 * component, so measurements follow its rendering settings.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.ui.GraphicsConfig;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.util.function.IntSupplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class TextArrayPresentation extends WithBackgroundPresentation {
    private int lineHeight;
    private String[] lines;
    private Font font;
    private Color textColor;
    /**
     * Component whose visible rectangle bounds the drawn lines and whose metrics measure the font.
     */
    private JComponent parent;

    /**
     * TextArrayPresentation
     * <p>
     *
     * @param lines lines
     * @param font font
     * @param parent parent
     * @param textColor textColor
     * @param backgroundColor backgroundColor
     * @param width width
     * @param lineHeight lineHeight
     * @param arc arc
     * @param alpha alpha
     */
    public TextArrayPresentation(
            String[] lines,
            Font font, JComponent parent,
            Color textColor,
            Color backgroundColor,
            IntSupplier width, int lineHeight, int arc, float alpha) {
        // Height is computed once, from the lines and line height given here: three lines of 18
        // pixels make 54.
        super(backgroundColor, alpha, width, lines.length * lineHeight, arc);
        this.lines = lines;
        this.font = font;
        this.textColor = textColor;
        this.lineHeight = lineHeight;
        this.parent = parent;
    }

    /**
     * paint
     *
     * @param graph graphics
     * @param textAttributes textAttributes
     */
    @Override
    public void paint(@NotNull Graphics2D graph, @NotNull TextAttributes textAttributes) {
        // Background goes first so the text paints on top of it.
        super.paint(graph, textAttributes);

        double fontBaseline;
        Graphics2D g2 = (Graphics2D) graph.create();
        UISettings.setupAntialiasing(g2);
        GraphicsConfig config = GraphicsUtil.setupAAPainting(graph);
        GraphicsUtil.paintWithAlpha(graph, 1.0f);

        g2.setColor(textColor);
        // The fallback font is chosen from the first line only, or from a fixed sample string when
        // there are no lines.
        g2.setFont(InlayUtil.getFontWithFallback(font, lines.length > 0 ? lines[0] : "Alb"));
        FontMetrics fontMetrics = getFontMetrics();
        // Text height is measured with the configured font, not the fallback, as a fixed sample
        // string's visual height rounded up.
        GlyphVector glyphVector = font.createGlyphVector(
                fontMetrics.getFontRenderContext(),
                "Alb"
        );
        fontBaseline = Math.ceil(glyphVector.getVisualBounds().getHeight());

        // Centers text vertically: with a line height of 20 and a measured height of 13, padding
        // is 3.5 and text sits at y = 16.5 within its row.
        float linePadding = (float) (lineHeight - fontBaseline) / 2.0f;

        Rectangle visibleArea = parent.getVisibleRect();
        double distanceFromLeft = visibleArea.getX();
        int maxVisualColumn = visibleArea.width;

        // Each line is drawn at x 0, and the graphics copy moves down one row per line, so row i
        // starts at i times lineHeight.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = InlayUtil.calcBlockWidth(line, maxVisualColumn, fontMetrics, distanceFromLeft);
            g2.drawString(line, 0.0f, (float) fontBaseline + linePadding);
            g2.translate(0, lineHeight);
        }
        // Restores the antialiasing state changed on the caller's graphics and disposes the copy.
        config.restore();
        g2.dispose();
    }

    public int getLineWidth(String line) {
        return getFontMetrics().stringWidth(line);
    }

    public FontMetrics getFontMetrics() {
        return parent.getFontMetrics(font);
    }

    public String getText() {
        // Lines joined with newlines; InlayUtil.firstButtonWithText compares button labels against
        // this.
        return String.join("\n", lines);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public String[] getLines() {
        return lines;
    }

    public Font getFont() {
        return font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public JComponent getParent() {
        return parent;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLines(String[] lines) {
        this.lines = lines;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public void setParent(JComponent parent) {
        this.parent = parent;
    }
}
