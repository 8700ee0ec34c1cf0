/* Stand-in for the IntelliJ Platform's EditorHighlighter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.highlighter;

/** The lexer tokens of an editor's text. */
public interface EditorHighlighter {
    /** An iterator at the token that holds the offset. */
    HighlighterIterator createIterator(int startOffset);
}
