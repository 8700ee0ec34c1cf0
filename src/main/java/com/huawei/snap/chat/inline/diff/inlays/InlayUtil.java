/*
 * Helpers for measuring editor text and for locating and removing the editor's inlays by renderer
 * class. Lookups scan the whole document through the inlay model and match renderer classes
 * exactly, so a subclass of the requested class never matches. firstButtonInlayWithText and
 * firstButtonWithText work together: the first finds an inlay drawn by a PresentationRenderer, and
 * the second digs through that inlay's presentation tree for a clickable ChunkButtonPresentation
 * whose text equals the given string. calcBlockWidth serves painting, cutting lines at the visible
 * edge.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.OnClickPresentation;
import com.intellij.codeInsight.hints.presentation.SequencePresentation;
import com.intellij.codeInsight.hints.presentation.WithCursorOnHoverPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.util.ui.UIUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InlayUtil {
    private static final Logger log = LoggerFactory.getLogger(InlayUtil.class);

    /**
     * editorFontMetrics
     *
     * @param editor editor
     * @return FontMetrics
     */
    public static FontMetrics editorFontMetrics(@NotNull Editor editor) {
        // Metrics of the scheme's plain editor font as rendered by the editor's content component.
        return editor.getContentComponent().getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
    }

    /**
     * getFontWithFallback
     * <p>
     *
     * @param font font
     * @param text text
     * @return Font
     */
    @NotNull
    public static Font getFontWithFallback(@NotNull Font font, @NotNull String text) {
        // UIUtil swaps in a font able to show the text when the given one cannot; deriveFont then
        // restores the original point size, since the fallback may differ.
        Font fallbackFont = UIUtil.getFontWithFallbackIfNeeded(font, text);
        return fallbackFont.deriveFont((float) (font.getSize()));
    }

    /**
     * fontSize
     * <p>
     *
     * @param editor editor
     * @return size
     */
    public static int fontSize(@NotNull Editor editor) {
        return editor.getColorsScheme().getEditorFontSize();
    }

    /**
     * calcBlockWidth
     * 截断超出可见宽度的行
     *
     * @param line line
     * @param maxVisualColumn maxCol
     * @param fontMetrics fontMetrics
     * @param distanceFromLeft distance
     * @return string
     */
    public static String calcBlockWidth(
            String line,
            int maxVisualColumn,
            FontMetrics fontMetrics,
            double distanceFromLeft) {
        // Accumulates character widths and stops at the first character checked after the running
        // width already exceeds maxVisualColumn plus distanceFromLeft. Example: widths of 10 and a
        // limit of 25 give 10, 20 and 30 after a, b and c; the next check sees 30 > 25 and cuts
        // "abcde" to "ab". A line that never crosses the limit is returned unchanged.
        char[] charArray = line.toCharArray();
        StringBuilder newLine = new StringBuilder();
        int pixelSpace = 0;
        for (char c : charArray) {
            if (pixelSpace >
                    maxVisualColumn +
                            distanceFromLeft) {
                // Drops the last appended character, the one that pushed the width past the limit.
                line = newLine.toString().substring(0, newLine.length() - 1);
                break;
            }
            pixelSpace += fontMetrics.charWidth(c);
            newLine.append(c);
        }
        return line;
    }

    public static EditorCustomElementRenderer findInlayRenderer(
            Editor editor,
            Class<? extends EditorCustomElementRenderer> rendererClass) {
        // Searches block inlays only and returns the first matching renderer in the model's order,
        // or null when none matches.
        return editor
                .getInlayModel()
                .getBlockElementsInRange(0, Integer.MAX_VALUE)
                .stream()
                .filter(inlay -> inlay.getRenderer().getClass().equals(rendererClass))
                .map(Inlay::getRenderer)
                .findFirst()
                .orElse(null);
    }

    public static Inlay<?> findInlay(
            Editor editor,
            Class<? extends EditorCustomElementRenderer> rendererClass) {
        // Same search as findInlayRenderer, but returns the inlay itself, or null.
        return editor
                .getInlayModel()
                .getBlockElementsInRange(0, Integer.MAX_VALUE)
                .stream()
                .filter(inlay -> inlay.getRenderer().getClass().equals(rendererClass))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first inlay, inline ones before block ones, whose renderer class is exactly
     * PresentationRenderer, or null when there is none.
     */
    public static Inlay<?> firstButtonInlayWithText(Editor editor, String text) {
        List<Inlay<?>> inlineInlays = findInlays(editor, PresentationRenderer.class);
        if (inlineInlays.isEmpty()) {
            return null;
        }
        return inlineInlays.get(0);
    }

    /**
     * firstButtonWithText
     * 第一个带文本的按钮
     *
     * @param base     base
     * @param text     text
     * @return Optional InlayPresentation
     */
    public static Optional<InlayPresentation> firstButtonWithText(Inlay<?> base, String text) {
        // Expects the inlay to be rendered by a PresentationRenderer whose presentation, after at
        // most one background layer is unwrapped, is a SequencePresentation; otherwise a cast
        // throws ClassCastException.
        PresentationRenderer renderer = (PresentationRenderer) base.getRenderer();
        InlayPresentation presentation = renderer.getPresentation();
        if (presentation instanceof WithBackgroundPresentation backgroundPresentation) {
            presentation = backgroundPresentation.getBase();
        }
        // Buttons are OnClickPresentation children whose inner presentation is a
        // ChunkButtonPresentation, either directly or under a hover-cursor wrapper; the match
        // compares the button's lines joined with newlines against text, and an empty Optional
        // means none matched.
        return ((SequencePresentation) presentation).getPresentations().stream()
                .filter(onClickPresentation -> onClickPresentation instanceof OnClickPresentation)
                .filter(buttonPresentation -> {
                    OnClickPresentation onClickPresentation = (OnClickPresentation) buttonPresentation;
                    InlayPresentation inlayPresentation = onClickPresentation.getPresentation();
                    if (inlayPresentation instanceof WithCursorOnHoverPresentation) {
                        log.debug("inlayPresentation instanceof WithCursorOnHoverPresentation");
                        WithCursorOnHoverPresentation withCursorOnHoverPresentation =
                            (WithCursorOnHoverPresentation) inlayPresentation;
                        if (withCursorOnHoverPresentation.getPresentation() instanceof ChunkButtonPresentation) {
                            ChunkButtonPresentation chunkButtonPresentation = (ChunkButtonPresentation)
                                withCursorOnHoverPresentation.getPresentation();
                            log.debug("withCursorOnHoverPresentation.getPresentation() "
                                + "instanceof ChunkButtonPresentation");
                            return chunkButtonPresentation.getText().equals(text);
                        }
                    } else if (inlayPresentation instanceof ChunkButtonPresentation) {
                        log.debug("inlayPresentation instanceof ChunkButtonPresentation");
                        ChunkButtonPresentation chunkButtonPresentation = (ChunkButtonPresentation) inlayPresentation;
                        return chunkButtonPresentation.getText().equals(text);
                    }
                    return false;
                }).findFirst();
    }

    /**
     * findInlays
     * <p>
     *
     * @param editor editor
     * @param type   class
     * @return list
     */
    public static List<Inlay<?>> findInlays(Editor editor, Class<PresentationRenderer> type) {
        // Collects inline inlays first and then block inlays over the whole document, keeping only
        // exact renderer-class matches.
        ArrayList<Inlay<?>> result = new ArrayList<>();
        editor
                .getInlayModel()
                .getInlineElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type)) {
                                result.add(inlay);
                            }
                        });
        editor
                .getInlayModel()
                .getBlockElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type)) {
                                result.add(inlay);
                            }
                        });
        return result;
    }

    /**
     * removeInlays
     * <p>
     *
     * @param editor editor
     * @param type   class
     */
    public static void removeInlays(Editor editor, Class<PresentationRenderer> type) {
        // Disposes every inline and block inlay whose renderer class is exactly type, which
        // removes it from the editor.
        editor
                .getInlayModel()
                .getInlineElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type)) {
                                inlay.dispose();
                            }
                        });
        editor
                .getInlayModel()
                .getBlockElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type)) {
                                inlay.dispose();
                            }
                        });
    }

    /**
     * removeInlays
     * <p>
     *
     * @param editor editor
     * @param type class
     * @param atOffset offset
     */
    public static void removeInlays(Editor editor, Class<PresentationRenderer> type, int atOffset) {
        // Same as the two-argument form, limited to inlays anchored exactly at atOffset.
        editor
                .getInlayModel()
                .getInlineElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type) && inlay.getOffset() == atOffset) {
                                inlay.dispose();
                            }
                        });
        editor
                .getInlayModel()
                .getBlockElementsInRange(0, Integer.MAX_VALUE)
                .forEach(
                        inlay -> {
                            if (inlay.getRenderer().getClass().equals(type) && inlay.getOffset() == atOffset) {
                                inlay.dispose();
                            }
                        });
    }
}
