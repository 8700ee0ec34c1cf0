/* Stand-in for the IntelliJ Platform's CheckboxTreeListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

/** Told when a node's checkbox changes and when a node is double-clicked. */
public interface CheckboxTreeListener {
    default void nodeStateChanged(CheckedTreeNode node) {
    }

    default void mouseDoubleClicked(CheckedTreeNode node) {
    }
}
