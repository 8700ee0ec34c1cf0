/* Stand-in for the IDE's main window of a project. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    Project getProject();

    default javax.swing.JComponent getComponent() {
        return null;
    }
}
