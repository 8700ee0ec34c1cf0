/*
 * Stand-in for the IDE's HighlightManager: a range highlight of an editor, handed back to the caller's list
 * (the host stand-in has no painted editor).
 */
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public final class HighlightManager {
    private HighlightManager() {
    }

    public static HighlightManager getInstance(Project project) {
        return new HighlightManager();
    }

    public void addRangeHighlight(Editor editor, int startOffset, int endOffset, TextAttributesKey attributesKey,
        boolean hideByTextChange, Collection<? super RangeHighlighter> outHighlighters) {
        RangeHighlighter highlighter = new RangeHighlighter() {
            @Override
            public int getStartOffset() {
                return startOffset;
            }

            @Override
            public int getEndOffset() {
                return endOffset;
            }
        };
        if (outHighlighters != null) {
            outHighlighters.add(highlighter);
        }
    }
}
