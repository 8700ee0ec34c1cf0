/* Stand-in for the IntelliJ Platform's NonFocusableCheckBox (not in the kotlin-compiler jar). */
package com.intellij.ui;

import javax.swing.JCheckBox;

/** A check box that does not take the keyboard focus. */
public class NonFocusableCheckBox extends JCheckBox {
    public NonFocusableCheckBox() {
        setFocusable(false);
    }
}
