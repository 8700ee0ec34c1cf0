/*
 * Stand-in for the IDE's HighlightManager: a range highlight is added to the editor's markup model (above the
 * selection layer, as the IDE does; the colour scheme is not loaded, so with plain attributes) and handed back in
 * the caller's list.
 */
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public final class HighlightManager {
    /** The IDE's HighlighterLayer.SELECTION - 1. */
    private static final int LAYER = 5999;

    private HighlightManager() {
    }

    public static HighlightManager getInstance(Project project) {
        return new HighlightManager();
    }

    public void addRangeHighlight(Editor editor, int startOffset, int endOffset, TextAttributesKey attributesKey,
        boolean hideByTextChange, Collection<? super RangeHighlighter> outHighlighters) {
        // hideByTextChange is ignored, so the highlight stays after edits, where the IDE's removes
        // it.
        RangeHighlighter highlighter = editor.getMarkupModel().addRangeHighlighter(startOffset, endOffset, LAYER,
            new TextAttributes(), HighlighterTargetArea.EXACT_RANGE);
        if (outHighlighters != null) {
            outHighlighters.add(highlighter);
        }
    }

    public void addOccurrenceHighlights(Editor editor, com.intellij.psi.PsiElement[] elements, TextAttributesKey attributesKey,
        boolean hideByTextChange, Collection<? super RangeHighlighter> outHighlighters) {
        for (com.intellij.psi.PsiElement element : elements) {
            addRangeHighlight(editor, element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset(),
                attributesKey, hideByTextChange, outHighlighters);
        }
    }
}
