/* Stand-in for the IntelliJ Platform's RefreshableOnComponent (not in the kotlin-compiler jar). */
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

/** An options panel of the commit dialog. */
public interface RefreshableOnComponent {
    JComponent getComponent();

    void saveState();

    void restoreState();
}
