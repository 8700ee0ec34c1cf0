/* Stand-in for the IntelliJ Platform's AccessibleContextUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui.accessibility;

import javax.swing.JComponent;

public class AccessibleContextUtil {
    public static void setName(JComponent component, String name) {
        component.getAccessibleContext().setAccessibleName(name);
    }
}
