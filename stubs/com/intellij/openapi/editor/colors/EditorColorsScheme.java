/* Stand-in for the IDE's editor colour scheme. */
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColorsScheme {
    Color getDefaultBackground();

    Color getDefaultForeground();

    Color getColor(ColorKey key);
}
