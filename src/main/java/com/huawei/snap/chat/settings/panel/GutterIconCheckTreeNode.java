/*
 * Checkbox tree node that keeps its checked state in its own field, false unless the constructor
 * is given a value; isChecked and setChecked read and write only that field.
 */
package com.huawei.snap.chat.settings.panel;

import com.intellij.ui.CheckedTreeNode;

public class GutterIconCheckTreeNode extends CheckedTreeNode {
    private boolean isChecked = false;

    public GutterIconCheckTreeNode(Object userObject) {
        super(userObject);
    }

    public GutterIconCheckTreeNode(Object userObject, boolean checked) {
        super(userObject);
        this.isChecked = checked;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isChecked() {
        return this.isChecked;
    }

    /**
     * @param checked checked
     */
    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }
}
