/*
 * A checkbox tree node for one language, or for the root, that mirrors its checked and enabled
 * state in its own fields and refuses check changes while disabled, so a language the server
 * marked as disabled stays greyed out and unchecked.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.LanguageStatusEnum;
import com.intellij.ui.CheckedTreeNode;

/**
 * 语言配置节点
 */
public class LanguageCheckNode extends CheckedTreeNode {
    private final String title;
    private boolean isChecked = false;
    private boolean isEnabled = true;
    private boolean isRoot = false;

    /**
     * 初始化节点中的语言信息使用
     *
     * @param title 语言名称
     * @param isRoot 是否为根节点
     */
    public LanguageCheckNode(String title, boolean isRoot) {
        this.title = title;
        this.isRoot = isRoot;
    }

    /**
     * 语言信息
     *
     * @param languageInfo 语言信息
     */
    public LanguageCheckNode(LanguageInfo languageInfo) {
        this.title = languageInfo.getLanguage();
        // Status strings are compared ignoring case: a DISABLE status gives a disabled, unchecked
        // node, an OPEN status a checked one, and any other status an enabled but unchecked one.
        this.isEnabled = !LanguageStatusEnum.DISABLE.getStatus().equalsIgnoreCase(languageInfo.getOpenStatus());
        if (isEnabled) {
            this.isChecked = LanguageStatusEnum.OPEN.getStatus().equalsIgnoreCase(languageInfo.getOpenStatus());
            super.setChecked(isChecked);
        } else {
            super.setEnabled(false);
            super.setChecked(false);
        }
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // While the node is disabled the call is ignored, so callers must enable a node before
        // checking it.
        if (isEnabled) {
            super.setChecked(checked);
            isChecked = checked;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.isEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * @return 获取语言的名字
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return 是否为根节点
     */
    public boolean isRoot() {
        return isRoot;
    }
}
