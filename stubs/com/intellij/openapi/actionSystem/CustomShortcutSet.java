/* Stand-in for the IntelliJ Platform's CustomShortcutSet (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
    public static final CustomShortcutSet EMPTY = new CustomShortcutSet();

    private final Shortcut[] shortcuts;

    public CustomShortcutSet(Shortcut... shortcuts) {
        this.shortcuts = shortcuts.clone();
    }

    /** The key strokes written as javax.swing.KeyStroke reads them, e.g. "F5" or "control shift A". */
    public static CustomShortcutSet fromString(String... keyboardShortcuts) {
        Shortcut[] shortcuts = new Shortcut[keyboardShortcuts.length];
        for (int i = 0; i < keyboardShortcuts.length; i++) {
            javax.swing.KeyStroke keyStroke = javax.swing.KeyStroke.getKeyStroke(keyboardShortcuts[i]);
            if (keyStroke == null) {
                throw new IllegalArgumentException("Invalid shortcut: " + keyboardShortcuts[i]);
            }
            shortcuts[i] = new KeyboardShortcut(keyStroke, null);
        }
        return new CustomShortcutSet(shortcuts);
    }

    @Override
    public Shortcut[] getShortcuts() {
        return shortcuts.clone();
    }
}
