/* Stand-in for the IntelliJ Platform's DefaultLanguageHighlighterColors (not in the kotlin-compiler jar): only the keys the plug-in names. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface DefaultLanguageHighlighterColors {
    TextAttributesKey STATIC_FIELD = TextAttributesKey.createTextAttributesKey("DEFAULT_STATIC_FIELD");
}
