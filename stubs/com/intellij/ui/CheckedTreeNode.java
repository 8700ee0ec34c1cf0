/* Stand-in for the IntelliJ Platform's CheckedTreeNode (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/** A tree node with a checkbox: checked and enabled flags. */
public class CheckedTreeNode extends DefaultMutableTreeNode {
    private boolean checked = true;

    private boolean enabled = true;

    public CheckedTreeNode() {
    }

    public CheckedTreeNode(Object userObject) {
        super(userObject);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
