/* Stand-in for the IDE's horizontal layout: a flow layout with the gap. */
package com.intellij.ui.components.panels;

import java.awt.FlowLayout;

public class HorizontalLayout extends FlowLayout {
    public HorizontalLayout(int gap) {
        super(FlowLayout.LEFT, gap, 0);
    }
}
