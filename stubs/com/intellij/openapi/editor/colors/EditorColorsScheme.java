/* Stand-in for the IntelliJ Platform's EditorColorsScheme (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** The colours and fonts of the editor. */
public interface EditorColorsScheme {
    Color getDefaultBackground();

    Color getDefaultForeground();

    Color getColor(ColorKey key);

    TextAttributes getAttributes(TextAttributesKey key);

    Font getFont(EditorFontType type);

    int getEditorFontSize();
}
