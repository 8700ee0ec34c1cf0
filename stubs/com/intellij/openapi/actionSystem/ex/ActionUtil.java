/* Stand-in for the IntelliJ Platform's ActionUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.event.InputEvent;

public final class ActionUtil {
    private ActionUtil() {
    }

    /** Updates the action for this context and runs it if it is enabled; then runs onDone (if given). */
    public static void invokeAction(AnAction action, DataContext dataContext, String place, InputEvent inputEvent,
        Runnable onDone) {
        // Starts blank, unlike IntelliJ, which copies the action's template presentation.
        Presentation presentation = new Presentation();
        AnActionEvent event = new AnActionEvent(dataContext, presentation, place, inputEvent);
        action.update(event);
        if (presentation.isEnabled()) {
            action.actionPerformed(event);
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
