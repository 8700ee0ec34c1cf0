/* Stand-in for the IDE's common shortcuts. */
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public final class CommonShortcuts {
    public static final ShortcutSet ESCAPE = () -> new KeyboardShortcut[] {
        new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), null)};

    private CommonShortcuts() {
    }
}
