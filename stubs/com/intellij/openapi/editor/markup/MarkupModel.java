/* Stand-in for the IntelliJ Platform's MarkupModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.markup;

/** The highlighters of an editor. */
public interface MarkupModel {
    RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes);

    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
        HighlighterTargetArea targetArea);

    void removeHighlighter(RangeHighlighter highlighter);

    void removeAllHighlighters();

    RangeHighlighter[] getAllHighlighters();
}
