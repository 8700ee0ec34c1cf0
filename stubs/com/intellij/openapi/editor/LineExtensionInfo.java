/* Stand-in for the IDE's text painted after a line, with its attributes. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;

public class LineExtensionInfo {
    private final String text;

    private final TextAttributes attributes;

    private java.awt.Color color;

    public LineExtensionInfo(String text, TextAttributes attributes) {
        this.text = text;
        this.attributes = attributes;
        this.color = attributes == null ? null : attributes.getForegroundColor();
    }

    public LineExtensionInfo(String text, java.awt.Color color, com.intellij.openapi.editor.markup.EffectType effectType,
        java.awt.Color effectColor, int fontType) {
        this.text = text;
        // Effect type, effect colour and font type are dropped here, while the IDE's class keeps
        // them.
        this.attributes = new TextAttributes();
        this.color = color;
    }

    /** The text's colour (set through the constructor; the core's TextAttributes can't carry it). */
    public java.awt.Color getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }
}
