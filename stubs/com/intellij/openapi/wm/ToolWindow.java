/* Stand-in for the IDE's tool window: its contents, icon and whether it is shown (show and hide are printed). */
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolWindow {
    private final String id;

    private final ContentManager contentManager = new ContentManager();

    private final JComponent component = new JPanel();

    private Icon icon;

    private boolean visible;

    public ToolWindow(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public JComponent getComponent() {
        return component;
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

    /** The host has no focus, so a shown window is also the active one. */
    public boolean isActive() {
        return visible;
    }

    public void show() {
        show(null);
    }

    public void show(Runnable runnable) {
        visible = true;
        host.Host.print("toolwindow", id + " shown, " + contentManager.getContentCount() + " content(s)");
        if (runnable != null) {
            runnable.run();
        }
    }

    public void activate(Runnable runnable) {
        show(runnable);
    }

    public void hide() {
        visible = false;
        host.Host.print("toolwindow", id + " hidden");
    }
}
