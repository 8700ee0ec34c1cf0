/* Stand-in for the IntelliJ Platform's point relative to a component. */
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
    private final Component component;

    private final Point point;

    public RelativePoint(Component component, Point point) {
        this.component = component;
        this.point = point;
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return point.x + "," + point.y;
    }
}
