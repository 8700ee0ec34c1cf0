package com.huawei.snap.code.ui.settings;

import com.intellij.ui.CheckedTreeNode;

/**
 * Checked tree node that keeps its own checked flag in place of the parent's state, and can carry
 * a knowledge base serial number and a knowledge id.
 */
public class RagCheckTreeNode extends CheckedTreeNode {
    /**
     * Read and written only through the overridden isChecked/setChecked, so the node starts
     * unchecked unless the second constructor sets it.
     */
    private boolean isChecked = false;
    private String kbSn; // knowledge base serial number
    private String knowledgeId;

    public RagCheckTreeNode(Object userObject) {
        super(userObject);
    }

    public RagCheckTreeNode(Object userObject, boolean checked) {
        super(userObject);
        this.isChecked = checked;
    }

    /**
     * The only constructor that fills kbSn and knowledgeId; nodes from the other two return null
     * from both getters.
     */
    public RagCheckTreeNode(Object userObject, String kbSn, String knowledgeId) {
        super(userObject);
        this.kbSn = kbSn;
        this.knowledgeId = knowledgeId;
    }

    @Override
    public boolean isChecked() {
        return this.isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getKbSn() {
        return kbSn;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }
}
