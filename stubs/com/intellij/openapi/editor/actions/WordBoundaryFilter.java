/* Stand-in for the IntelliJ Platform's WordBoundaryFilter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actions;

import com.intellij.psi.tree.IElementType;

/** Tells whether two neighbouring tokens of a language are a word boundary; by default every token change is one. */
public class WordBoundaryFilter {
    public boolean isWordBoundary(IElementType previousTokenType, IElementType tokenType) {
        return true;
    }
}
