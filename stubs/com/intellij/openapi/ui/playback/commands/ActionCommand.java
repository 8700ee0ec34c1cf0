/* Stand-in for the IntelliJ Platform's ActionCommand (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.playback.commands;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/** The input event that invokes an action by id (a plain key event naming no key). */
public class ActionCommand {
    public static InputEvent getInputEvent(String actionName) {
        return new KeyEvent(new javax.swing.JPanel(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
            KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED);
    }
}
