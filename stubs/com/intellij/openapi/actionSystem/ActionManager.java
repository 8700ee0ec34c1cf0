/* Stand-in for the IntelliJ Platform's ActionManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the actions the host registers from plugin.xml, by id. */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    private final Map<String, KeyboardShortcut> shortcuts = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public void registerAction(String id, AnAction action) {
        actions.put(id, action);
    }

    public void unregisterAction(String id) {
        actions.remove(id);
    }

    /** Runs the action on the data of the focused editor (project, editor, file, PSI file); without an action the host prints that nothing ran. */
    public void tryToExecute(AnAction action, java.awt.event.InputEvent inputEvent, java.awt.Component contextComponent,
        String place, boolean now) {
        if (action == null) {
            host.Host.print("action", "no action to run");
            return;
        }
        // Runs at once without calling update, so a disabled action still runs, unlike the IDE.
        action.actionPerformed(new AnActionEvent(host.Host.dataContext(), action.getTemplatePresentation(), place));
    }

    /** The first keyboard shortcut of the action in the keymap (the host's keymap: plugin.xml's default shortcuts). */
    public KeyboardShortcut getKeyboardShortcut(String actionId) {
        return shortcuts.get(actionId);
    }

    /** Host side: puts the action's shortcut into the keymap. */
    public void registerShortcut(String actionId, KeyboardShortcut shortcut) {
        shortcuts.put(actionId, shortcut);
    }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        // The panel stays empty: the group's actions are never shown, unlike the IDE's toolbar.
        javax.swing.JPanel panel = new javax.swing.JPanel();
        return new ActionToolbar() {
            @Override
            public javax.swing.JComponent getComponent() {
                return panel;
            }

            @Override
            public void setTargetComponent(javax.swing.JComponent component) {
            }
        };
    }
}
