/*
 * Renders the text parts of a suggestion, with the TabState fixed at construction deciding both
 * the text and the drawing route. JUMP_TIPS shows a jump hint at the bottom center of the visible
 * area through paintBottomComponent. SHOW_DIFF shows a preview hint and NAVIGATE_NEXT a replace
 * hint, both as label tips through the inherited paint. SUGGESTED_CODE shows the suggested code in
 * a diff box, using the diff offsets when isNeedCover is set.
 */
package com.huawei.snap.nes.render;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.jetbrains.annotations.NotNull;

public class TipRender extends NextEditRender {
    private final NextEditData nextEditData;
    private final TabState currentState;
    private final boolean isNeedCover;

    public TipRender(Editor editor, NextEditData nextEditData, TabState currentState, boolean isNeedCover) {
        super(editor);
        this.nextEditData = nextEditData;
        this.currentState = currentState;
        this.isNeedCover = isNeedCover;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        int longestTextWidth = getLongestTextWidth(getDisplayText());

        // JUMP_TIPS reports only the text width; every other state adds 8 px of padding.
        return currentState == TabState.JUMP_TIPS ? longestTextWidth : longestTextWidth + 8;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        Graphics2D g2d = (Graphics2D) g.create();

        // Only these two states recompute offsets; other states paint with whatever offsets the
        // instance already holds.
        if (currentState == TabState.NAVIGATE_NEXT || currentState == TabState.SUGGESTED_CODE) {
            if (isNeedCover) {
                // The covered layout needs both the diff-box offsets and the tip's own curX.
                updateDiffCoordinate(nextEditData);
                updateTipCurX(nextEditData);
            } else {
                updateCurX(nextEditData);
            }
        }

        if (currentState == TabState.JUMP_TIPS) {
            FontMetrics metrics = editor.getContentComponent()
                .getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));

            // The left margin of shortcut width plus 8 moves the label past the shortcut part of
            // the bottom-center area.
            paintBottomComponent(g2d, targetRegion, getDisplayText(), metrics.stringWidth(getShortCut()) + 8, false);
        } else {
            paint(g2d, targetRegion, getDisplayText(), false, isLabelTip(), isDiffCover());
        }
    }

    /**
     * 获取展示文本
     *
     * @return 展示文本
     */
    private String getDisplayText() {
        if (currentState == TabState.JUMP_TIPS) {
            return I18nBundle.message("next.edit.suggestion.jump");
        } else if (currentState == TabState.SHOW_DIFF) {
            return I18nBundle.message("next.edit.suggestion.preview");
        } else if (currentState == TabState.NAVIGATE_NEXT) {
            return I18nBundle.message("next.edit.suggestion.replace");
        } else {
            // SUGGESTED_CODE, and any state not listed above, shows the suggested code itself.
            return nextEditData.getSuggestCode();
        }
    }

    /**
     * 判断是否需要覆盖样式
     *
     * @return true 需要
     */
    private boolean isDiffCover() {
        // The diff-offset style is used only for suggested code that must cover the existing text.
        return currentState == TabState.SUGGESTED_CODE && isNeedCover;
    }

    /**
     * 是否是内嵌提示类型
     *
     * @return true 是
     */
    private boolean isLabelTip() {
        // Every state except SUGGESTED_CODE is drawn as a label tip rather than a diff box.
        return currentState != TabState.SUGGESTED_CODE;
    }
}
