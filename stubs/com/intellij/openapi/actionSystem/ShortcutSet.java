/* Stand-in for the IDE's set of shortcuts. */
package com.intellij.openapi.actionSystem;

public interface ShortcutSet {
    KeyboardShortcut[] getShortcuts();
}
