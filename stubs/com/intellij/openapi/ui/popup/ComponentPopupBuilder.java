/* Stand-in for the IntelliJ Platform's builder of a component popup (the host keeps no popup settings). */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public class ComponentPopupBuilder {
    private final JComponent content;

    ComponentPopupBuilder(JComponent content) {
        this.content = content;
    }

    /**
     * This setter and every one below ignore their argument and return the builder, so the popup
     * keeps none of these settings.
     */
    public ComponentPopupBuilder setProject(Project project) {
        return this;
    }

    public ComponentPopupBuilder setModalContext(boolean modal) {
        return this;
    }

    public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
        return this;
    }

    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        return this;
    }

    public ComponentPopupBuilder setResizable(boolean resizable) {
        return this;
    }

    public ComponentPopupBuilder setMovable(boolean movable) {
        return this;
    }

    public ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup(content);
    }
}
