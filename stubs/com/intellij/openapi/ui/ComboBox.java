/* Stand-in for the IntelliJ Platform's ComboBox (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox() {
    }

    public ComboBox(E[] items) {
        super(items);
    }
}
