/* Stand-in for the IntelliJ Platform's HighlighterIterator (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.highlighter;

import com.intellij.psi.tree.IElementType;

/** Walks the lexer tokens of an editor's text. */
public interface HighlighterIterator {
    int getStart();

    int getEnd();

    IElementType getTokenType();

    void advance();

    boolean atEnd();
}
