/* Stand-in for the IntelliJ Platform's IdeTooltip (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JComponent;

public class IdeTooltip {
    private final Component component;

    private final Point point;

    private final JComponent tipComponent;

    private java.awt.Font font;

    private com.intellij.openapi.ui.popup.Balloon.Position preferredPosition;

    public IdeTooltip(Component component, Point point, JComponent tipComponent) {
        this.component = component;
        this.point = point;
        this.tipComponent = tipComponent;
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return point;
    }

    public JComponent getTipComponent() {
        return tipComponent;
    }

    public IdeTooltip setFont(java.awt.Font font) {
        this.font = font;
        return this;
    }

    public java.awt.Font getFont() {
        return font;
    }

    public IdeTooltip setPreferredPosition(com.intellij.openapi.ui.popup.Balloon.Position position) {
        this.preferredPosition = position;
        return this;
    }

    public com.intellij.openapi.ui.popup.Balloon.Position getPreferredPosition() {
        return preferredPosition;
    }
}
