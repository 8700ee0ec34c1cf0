/* Stand-in for the IntelliJ Platform's EditorActionManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

/** Swaps the handlers of the registered editor actions. */
public final class EditorActionManager {
    private static final EditorActionManager INSTANCE = new EditorActionManager();

    public static EditorActionManager getInstance() {
        return INSTANCE;
    }

    /** Gives the editor action with this id a new handler; returns the old one (null if there is no such action). */
    public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
        AnAction action = ActionManager.getInstance().getAction(actionId);
        return action instanceof EditorAction ? ((EditorAction) action).setupHandler(handler) : null;
    }
}
