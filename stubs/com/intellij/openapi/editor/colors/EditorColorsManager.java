/* Stand-in for the IntelliJ Platform's EditorColorsManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

/** The host has one light scheme: white background, black text, a 13pt monospaced font. */
public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    private static final int FONT_SIZE = 13;

    private final EditorColorsScheme scheme = new EditorColorsScheme() {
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
            // Picks black or white by whether the key's text ends in FOREGROUND, unlike the IDE,
            // whose scheme stores a colour per key.
            return key.toString().endsWith("FOREGROUND") ? getDefaultForeground() : getDefaultBackground();
        }

        @Override
        public TextAttributes getAttributes(TextAttributesKey key) {
            // Always new empty attributes, unlike the IDE's scheme, which keeps them per key.
            return new TextAttributes();
        }

        @Override
        public Font getFont(EditorFontType type) {
            int style = switch (type) {
                case BOLD -> Font.BOLD;
                case ITALIC -> Font.ITALIC;
                case BOLD_ITALIC -> Font.BOLD | Font.ITALIC;
                default -> Font.PLAIN;
            };
            return new Font(Font.MONOSPACED, style, FONT_SIZE);
        }

        @Override
        public int getEditorFontSize() {
            return FONT_SIZE;
        }
    };

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return scheme;
    }

    public EditorColorsScheme getSchemeForCurrentUITheme() {
        return scheme;
    }
}
