/* Stand-in for the IDE's content (one tab) of a tool window. */
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {
    private final JComponent component;

    private final String displayName;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }
}
