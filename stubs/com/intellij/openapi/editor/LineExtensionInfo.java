/* Stand-in for the IDE's text painted after a line, with its attributes. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;

public class LineExtensionInfo {
    private final String text;

    private final TextAttributes attributes;

    public LineExtensionInfo(String text, TextAttributes attributes) {
        this.text = text;
        this.attributes = attributes;
    }

    public String getText() {
        return text;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }
}
