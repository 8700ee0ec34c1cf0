/* Stand-in for the IntelliJ Platform's AnAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    private ShortcutSet shortcutSet = CustomShortcutSet.EMPTY;

    private boolean worksInInjected;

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

    protected AnAction(java.util.function.Supplier<String> dynamicText, Icon icon) {
        // The text is read once here, whereas IntelliJ keeps the supplier and asks it again on
        // each update.
        this(dynamicText.get(), null, icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public final ShortcutSet getShortcutSet() {
        return shortcutSet;
    }

    public final void setShortcutSet(ShortcutSet shortcutSet) {
        this.shortcutSet = shortcutSet;
    }

    /** Whether the action also works in the editor of an injected-language fragment. */
    public final void setInjectedContext(boolean worksInInjected) {
        this.worksInInjected = worksInInjected;
    }

    public boolean isInInjectedContext() {
        return worksInInjected;
    }

    public static Project getEventProject(AnActionEvent e) {
        return e == null ? null : e.getData(CommonDataKeys.PROJECT);
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    public void update(AnActionEvent e) {
    }

    /** Called just before actionPerformed to bring the presentation up to date. */
    public void beforeActionPerformedUpdate(AnActionEvent e) {
        update(e);
    }

    public abstract void actionPerformed(AnActionEvent e);

    /** Binds the shortcuts to the action within the component (the host types no shortcuts). */
    public void registerCustomShortcutSet(ShortcutSet shortcutSet, javax.swing.JComponent component) {
    }

    /** Called before actionPerformed: brings the presentation up to date. */
    /** Whether the action may run while indexes are built (actions marked DumbAware). */
    public boolean isDumbAware() {
        return this instanceof com.intellij.openapi.project.DumbAware;
    }
}
