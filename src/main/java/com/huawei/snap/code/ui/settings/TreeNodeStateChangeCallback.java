/*
 * Single-method callback that receives the RagCheckTreeNode whose state changed.
 */
package com.huawei.snap.code.ui.settings;

public interface TreeNodeStateChangeCallback {
    void execute(RagCheckTreeNode changedNode);
}
