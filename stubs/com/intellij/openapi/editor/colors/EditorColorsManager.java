/* Stand-in for the IDE's colour schemes: the host has one light scheme, white on black text, which sets no other colours. */
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    private final EditorColorsScheme globalScheme = new EditorColorsScheme() {
        @Override
        public Color getDefaultBackground() {
            return Color.WHITE;
        }

        @Override
        public Color getDefaultForeground() {
            return Color.BLACK;
        }

        @Override
        public Color getColor(ColorKey key) {
            return null;
        }
    };

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return globalScheme;
    }
}
