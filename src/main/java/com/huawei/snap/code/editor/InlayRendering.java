package com.huawei.snap.code.editor;

import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorFontType;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Draws completion text in an inlay with the editor's plain font: inline on the caret's line, or as a block of lines
 * one line height apart.
 */
final class InlayRendering {
    private InlayRendering() {
    }

    /**
     * The width of the widest line; with no lines, the width of the content.
     */
    static int calculateWidth(@NotNull Editor editor, @NotNull String content, @NotNull List<String> lines) {
        FontMetrics metrics = getFontMetrics(editor);
        // Inline pieces have no lines, so the width is that of the single content string.
        if (lines.isEmpty()) {
            return metrics.stringWidth(content);
        }
        // Measured with the same plain editor font that render draws with, so the inlay is as wide
        // as the widest drawn line.
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        return width;
    }

    /**
     * Draws the content on the region's line, from its left edge.
     */
    static void renderCodeInline(@NotNull Editor editor, @NotNull String content, @NotNull List<String> lines,
                                 @NotNull Graphics2D graph, @NotNull Rectangle2D region, Color color) {
        // Lines are ignored here; only the content is drawn, as one line.
        render(editor, List.of(content), graph, region, color);
    }

    /**
     * Draws the lines from the region's top, each one line height below the one before.
     */
    static void renderCodeBlock(@NotNull Editor editor, @NotNull String content, @NotNull List<String> lines,
                                @NotNull Graphics2D graph, @NotNull Rectangle2D region, Color color) {
        render(editor, lines, graph, region, color);
    }

    private static void render(Editor editor, List<String> lines, Graphics2D graph, Rectangle2D region, Color color) {
        // Drawing on a copy keeps the font, color and antialiasing changes out of the caller's
        // Graphics; the copy is disposed in finally, even when drawing throws.
        Graphics2D g2 = (Graphics2D) graph.create();
        try {
            UISettings.setupAntialiasing(g2);
            g2.setFont(getFont(editor));
            // With a null color, the copy's current color is kept.
            if (color != null) {
                g2.setColor(color);
            }
            int ascent = g2.getFontMetrics().getAscent();
            int lineHeight = editor.getLineHeight();
            for (int i = 0; i < lines.size(); i++) {
                // drawString takes the baseline, so ascent is added to the top. With lineHeight 18
                // and ascent 14, the baselines sit at y+14, y+32 and y+50.
                g2.drawString(lines.get(i), (float) region.getX(), (float) region.getY() + i * lineHeight + ascent);
            }
        } finally {
            g2.dispose();
        }
    }

    private static Font getFont(Editor editor) {
        return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
    }

    private static FontMetrics getFontMetrics(Editor editor) {
        return editor.getContentComponent().getFontMetrics(getFont(editor));
    }
}
