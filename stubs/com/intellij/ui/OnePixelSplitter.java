/* Stand-in for the IntelliJ Platform's OnePixelSplitter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/** A split pane with a thin divider. */
public class OnePixelSplitter extends JSplitPane {
    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        setDividerSize(1);
        setResizeWeight(proportion);
    }

    public void setResizeEnabled(boolean enabled) {
        setEnabled(enabled);
        setDividerSize(enabled ? 1 : 0);
    }

    public void setFirstComponent(JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        setRightComponent(component);
    }
}
