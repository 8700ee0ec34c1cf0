/* Stand-in for the IDE's focus manager: the host has no window, so there is no focused frame; the keyboard focus is on the editor in front. */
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

    /** The component with the keyboard focus: the host types into the editor in front, so its text component. */
    public java.awt.Component getFocusOwner() {
        java.awt.Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        com.intellij.openapi.project.Project project = host.Host.getProject();
        com.intellij.openapi.editor.Editor editor = owner != null || project == null ? null
            : com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).getSelectedTextEditor();
        return editor == null ? owner : editor.getContentComponent();
    }
}
