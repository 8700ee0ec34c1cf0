/* Stand-in for the IntelliJ Platform's Presentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public final class Presentation {
    private String text;

    private String description;

    private Icon icon;

    private boolean enabled = true;

    private boolean visible = true;

    public Presentation() {
    }

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Stores the text exactly as given, unlike the platform's Presentation, which treats an
     * ampersand as a mnemonic marker, leaves it out of getText, and notifies property listeners.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabledAndVisible(boolean enabled) {
        this.enabled = enabled;
        this.visible = enabled;
    }
}
