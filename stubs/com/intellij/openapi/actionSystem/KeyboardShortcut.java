/* Stand-in for the IDE's keyboard shortcut. */
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public final class KeyboardShortcut {
    private final KeyStroke firstKeyStroke;

    public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
    }

    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }
}
