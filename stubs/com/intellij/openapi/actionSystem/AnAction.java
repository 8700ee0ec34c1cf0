/* Stand-in for the IntelliJ Platform's AnAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    protected AnAction() {
    }

    protected AnAction(String text) {
        templatePresentation.setText(text);
    }

    protected AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    /** Called before actionPerformed: brings the presentation up to date. */
    public void beforeActionPerformedUpdate(AnActionEvent e) {
        update(e);
    }

    /** Whether the action may run while indexes are built (actions marked DumbAware). */
    public boolean isDumbAware() {
        return this instanceof com.intellij.openapi.project.DumbAware;
    }
}
