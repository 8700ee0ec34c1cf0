/* Stand-in for the IntelliJ Platform's FocusManagerImpl (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.wm.impl;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

/** The focused component, as AWT knows it (none when headless: then an empty panel stands for the editor). */
public class FocusManagerImpl {
    private static final FocusManagerImpl INSTANCE = new FocusManagerImpl();

    public static FocusManagerImpl getInstance() {
        return INSTANCE;
    }

    public Component getFocusOwner() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // Never null here; the IDE may return null.
        return owner != null ? owner : new javax.swing.JPanel();
    }
}
