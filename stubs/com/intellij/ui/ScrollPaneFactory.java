/* Stand-in for the IntelliJ Platform's ScrollPaneFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ScrollPaneFactory {
    public static JScrollPane createScrollPane(Component view) {
        return new JScrollPane(view);
    }
}
