/*
 * Draws a button label as white text over a background with alpha 0.5 and arc 4, one row per line
 * of the label, sized to the label's measured width.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;

import java.awt.Color;
import java.awt.FontMetrics;

public class ChunkButtonPresentation extends TextArrayPresentation {
    public static final int DEFAULT_WIDTH = 100;
    /**
     * consturctor
     *
     * @param text button text
     * @param editor current editor
     * @param backgroundColor back ground color
     */
    public ChunkButtonPresentation(String text, Editor editor, Color backgroundColor) {
        super(
                text.split("\n"),
                EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN),
                editor.getContentComponent(),
                Color.WHITE,
                backgroundColor, () -> DEFAULT_WIDTH,
                editor.getLineHeight(), 4, 0.5f);
        // The super call cannot use this instance's font metrics, so the fixed 100-pixel width
        // applies only until this measured width replaces it; stringWidth measures the whole text,
        // newlines included, as one string.
        setWidth(() -> {
            FontMetrics fontMetrics = getFontMetrics();
            return fontMetrics.stringWidth(text);
        });
    }
}
