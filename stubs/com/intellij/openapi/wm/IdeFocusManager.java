/* Stand-in for the IDE's focus manager: the host has no window, so there is no focused frame. */
package com.intellij.openapi.wm;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();

    public static IdeFocusManager findInstance() {
        return INSTANCE;
    }

    public static IdeFocusManager getGlobalInstance() {
        return INSTANCE;
    }

    public IdeFrame getLastFocusedFrame() {
        return null;
    }
}
