/* Stand-in for the IntelliJ Platform's gutter icon renderer (its icon and alignment). */
package com.intellij.openapi.editor.markup;

import javax.swing.Icon;

public abstract class GutterIconRenderer {
    public enum Alignment { LEFT, RIGHT, CENTER }

    public abstract Icon getIcon();

    public Alignment getAlignment() {
        return Alignment.CENTER;
    }

    public String getTooltipText() {
        return null;
    }
}
