/*
 * Stand-in for the IDE's tool window. Its content is made by its factory the first time it is shown, as in the IDE;
 * showing and hiding print "[toolwindow] ...".
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A concrete class here, unlike the platform's ToolWindow interface; it draws nothing and only
 * keeps its visibility, title, icon and title actions in fields.
 */
public class ToolWindow {
    private final Project project;

    private final String id;

    private final ToolWindowAnchor anchor;

    private final ToolWindowFactory factory;

    private final ContentManager contentManager = new ContentManager();

    private final JPanel component = new JPanel();

    private List<? extends AnAction> titleActions = new ArrayList<>();

    private Icon icon;

    private String stripeTitle;

    private boolean visible;

    private boolean created;

    ToolWindow(Project project, String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        this.project = project;
        this.id = id;
        this.anchor = anchor;
        this.factory = factory;
    }

    public String getId() {
        return id;
    }

    public ToolWindowAnchor getAnchor() {
        return anchor;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public JComponent getComponent() {
        return component;
    }

    public void setTitleActions(List<? extends AnAction> actions) {
        titleActions = actions;
    }

    public List<? extends AnAction> getTitleActions() {
        return titleActions;
    }

    public void setStripeTitle(String stripeTitle) {
        this.stripeTitle = stripeTitle;
    }

    public String getStripeTitle() {
        return stripeTitle;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Active simply means visible in this stub, whereas in the IDE an active tool window is the
     * one that has the focus.
     */
    public boolean isActive() {
        return visible;
    }

    public void show() {
        show(null);
    }

    /** Makes the content with the factory, once (the IDE does it when the window is first shown). */
    void createContent() {
        if (!created && factory != null && factory.shouldBeAvailable(project)) {
            created = true;
            factory.init(this);
            factory.createToolWindowContent(project, this);
        }
    }

    public void show(Runnable runnable) {
        createContent();
        visible = true;
        host.Host.print("toolwindow", "shown " + id + " (" + contentManager.getContentCount() + " contents)");
        if (runnable != null) {
            runnable.run();
        }
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this);
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(
            ToolWindowManager.getInstance(project));
    }

    /**
     * Activating is the same as showing here, and no focus moves.
     */
    public void activate(Runnable runnable) {
        show(runnable);
    }

    public void hide() {
        hide(null);
    }

    public void hide(Runnable runnable) {
        visible = false;
        host.Host.print("toolwindow", "hidden " + id);
        if (runnable != null) {
            runnable.run();
        }
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).stateChanged(
            ToolWindowManager.getInstance(project));
    }

    public void remove() {
        contentManager.removeAllContents(true);
        ToolWindowManager.getInstance(project).unregisterToolWindow(id);
    }
}
