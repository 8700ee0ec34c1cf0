/* Stand-in for the IntelliJ Platform's IdeTooltipManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** Shows a tool tip as the tool tip text of its component. */
public class IdeTooltipManager {
    private static final IdeTooltipManager INSTANCE = new IdeTooltipManager();

    public static IdeTooltipManager getInstance() {
        return INSTANCE;
    }

    public void show(IdeTooltip tooltip, boolean now) {
        // Any other tip component shows nothing here, and now is ignored.
        if (tooltip.getComponent() instanceof JComponent && tooltip.getTipComponent() instanceof JLabel) {
            ((JComponent) tooltip.getComponent()).setToolTipText(((JLabel) tooltip.getTipComponent()).getText());
        }
    }
}
