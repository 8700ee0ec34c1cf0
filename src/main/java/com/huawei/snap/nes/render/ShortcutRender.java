/*
 * Draws the shortcut key of a next-edit suggestion as an editor inlay, with its width and painting
 * chosen by the suggestion's TabState. In the JUMP_TIPS state the inlay is one pixel wide and the
 * key is drawn in the bottom box by paintBottomComponent. In every other state the key is drawn
 * inline. For NAVIGATE_NEXT and SUGGESTED_CODE, the base class's x positions are refreshed from
 * the NextEditData before painting.
 */
package com.huawei.snap.nes.render;

import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer of the shortcut box of a next edit suggestion (the key that applies or jumps to it), placed before the
 * tip; clicking it takes the suggestion's next step.
 */
public class ShortcutRender extends NextEditRender {
    private final NextEditData nextEditData;

    private final TabState currentState;

    private final boolean isNeedCover;

    public ShortcutRender(Editor editor, NextEditData nextEditData, TabState currentState, boolean isNeedCover) {
        super(editor);
        this.nextEditData = nextEditData;
        this.currentState = currentState;
        this.isNeedCover = isNeedCover;
    }

    public NextEditData getNextEditData() {
        return nextEditData;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // the jump shortcut is drawn in the bottom box, not in the line
        return currentState == TabState.JUMP_TIPS ? 1 : getLongestTextWidth(getShortCut()) + 8;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion,
        @NotNull TextAttributes textAttributes) {
        // Paints on a copy of the Graphics, so changes made while painting stay off the editor's
        // own Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        if (currentState == TabState.NAVIGATE_NEXT || currentState == TabState.SUGGESTED_CODE) {
            // isNeedCover picks the coordinate update: with it, the diff coordinates and the tip's
            // x are recomputed; without it, only the current x is.
            if (isNeedCover) {
                updateDiffCoordinate(nextEditData);
                updateTipCurX(nextEditData);
            } else {
                updateCurX(nextEditData);
            }
        }
        if (currentState == TabState.JUMP_TIPS) {
            // In the jump state, the shortcut text goes into the bottom box at offset 0, not into
            // the line.
            paintBottomComponent(g2d, targetRegion, getShortCut(), 0, true);
        } else {
            paint(g2d, targetRegion, getShortCut(), true, true, false);
        }
    }
}
