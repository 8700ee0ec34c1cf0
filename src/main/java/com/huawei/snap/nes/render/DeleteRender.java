/*
 * Draws the outline of a suggested edit's original code as an inlay. The box has the default
 * background and a red rounded border. It is as tall as the original code's line count and as wide
 * as its first line plus the horizontal offset from the inherited updateCurX. That offset is
 * recomputed on every paint, so the box stretches to the longest editor line in the covered span.
 */
package com.huawei.snap.nes.render;

import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.ui.JBColor;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public class DeleteRender extends NextEditRender {
    private final Editor editor;
    private final NextEditData nextEditData;

    public DeleteRender(Editor editor, NextEditData nextEditData) {
        super(editor);
        this.editor = editor;
        this.nextEditData = nextEditData;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // The inlay reports only one pixel of width, so it barely shifts the line's text, while
        // paint draws its box wider than this region.
        return 1;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion,
        @NotNull TextAttributes textAttributes) {
        Graphics2D g2d = (Graphics2D) g.create();
        FontMetrics metrics = editor.getContentComponent()
            .getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));

        // Sets curX to the distance from the start line's end to the end of the longest line in
        // the span, or 0 when the span is a single line.
        updateCurX(nextEditData);

        // Java's split drops trailing empty strings, so a trailing newline in the original code
        // does not add an extra row of height.
        String[] lineCode = nextEditData.getOriginalCode().split("\n");
        EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
        g2d.setColor(scheme.getDefaultBackground());
        int width = metrics.stringWidth(lineCode[0]) + curX;
        g2d.fillRoundRect(targetRegion.x, targetRegion.y, width, targetRegion.height * lineCode.length, 8, 8);
        g2d.setColor(JBColor.RED);
        g2d.drawRoundRect(targetRegion.x, targetRegion.y, width, targetRegion.height * lineCode.length, 8, 8);
    }
}
