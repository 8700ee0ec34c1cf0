/* Stand-in for the IntelliJ Platform's HighlightManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import host.Host;

import java.util.Collection;

/** Highlights ranges of an editor; the host prints each highlighted range. */
public class HighlightManager {
    private static final HighlightManager INSTANCE = new HighlightManager();

    public static HighlightManager getInstance(Project project) {
        return INSTANCE;
    }

    public void addRangeHighlight(Editor editor, int startOffset, int endOffset, TextAttributesKey attributesKey,
        boolean hideByTextChange, Collection<? super RangeHighlighter> highlighters) {
        Host.print("highlight", attributesKey + " " + startOffset + "-" + endOffset + ": "
            + editor.getDocument().getText().substring(startOffset, endOffset));
        if (highlighters != null) {
            highlighters.add(new RangeHighlighter() {
                @Override
                public int getStartOffset() {
                    return startOffset;
                }

                @Override
                public int getEndOffset() {
                    return endOffset;
                }

                @Override
                public int getLayer() {
                    return 0;
                }
            });
        }
    }

    public void addOccurrenceHighlights(Editor editor, PsiElement[] elements, TextAttributesKey attributesKey,
        boolean hideByTextChange, Collection<? super RangeHighlighter> highlighters) {
        for (PsiElement element : elements) {
            addRangeHighlight(editor, element.getTextRange().getStartOffset(), element.getTextRange().getEndOffset(),
                attributesKey, hideByTextChange, highlighters);
        }
    }
}
