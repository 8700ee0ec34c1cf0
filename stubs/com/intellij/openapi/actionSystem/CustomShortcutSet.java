/* Stand-in for the IntelliJ Platform's CustomShortcutSet (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
    public static final CustomShortcutSet EMPTY = new CustomShortcutSet();

    private final Shortcut[] shortcuts;

    public CustomShortcutSet(Shortcut... shortcuts) {
        this.shortcuts = shortcuts.clone();
    }

    @Override
    public Shortcut[] getShortcuts() {
        return shortcuts.clone();
    }
}
