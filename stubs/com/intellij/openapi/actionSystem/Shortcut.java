/* Stand-in for the IntelliJ Platform's Shortcut (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
    public abstract boolean isKeyboard();
}
