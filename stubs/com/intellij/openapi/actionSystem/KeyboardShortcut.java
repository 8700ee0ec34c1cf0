/* Stand-in for the IntelliJ Platform's KeyboardShortcut (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import java.util.Objects;

import javax.swing.KeyStroke;

/** One or two key strokes. */
public final class KeyboardShortcut extends Shortcut {
    private final KeyStroke firstKeyStroke;

    private final KeyStroke secondKeyStroke;

    public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
        this.secondKeyStroke = secondKeyStroke;
    }

    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }

    public KeyStroke getSecondKeyStroke() {
        return secondKeyStroke;
    }

    @Override
    public boolean isKeyboard() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyboardShortcut other && Objects.equals(firstKeyStroke, other.firstKeyStroke)
            && Objects.equals(secondKeyStroke, other.secondKeyStroke);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstKeyStroke, secondKeyStroke);
    }
}
