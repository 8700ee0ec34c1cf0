/*
 * Holds display-name templates read from the common message bundle when the enum is first loaded.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.CommonBundle;

/**
 * 状态栏动作显示名称
 */
public enum ActionName {
    /**
     * FIXBOT, UTBOT and RISKY_CODE are used by the status-bar actions as String.format templates
     * with one count argument.
     */
    FIXBOT(CommonBundle.message("fixbot.action.name")),

    UTBOT(CommonBundle.message("utbot.action.name")),

    RISKY_CODE(CommonBundle.message("risky.code.action.name")),

    IAM_URL(CommonBundle.message("codebot.iam_url"));

    public String displayName;

    ActionName(String displayName) {
        this.displayName = displayName;
    }
}
