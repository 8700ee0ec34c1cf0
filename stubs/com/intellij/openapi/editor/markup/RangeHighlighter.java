/*
 * Stand-in for the IDE's RangeHighlighter: a highlighted range of an editor.
 */
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
    int getStartOffset();

    int getEndOffset();

    int getLayer();
}
