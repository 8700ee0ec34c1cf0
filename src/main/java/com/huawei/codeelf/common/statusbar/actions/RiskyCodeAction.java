/*
 * Builds the risky-code action, whose label counts files (map keys) rather than problems: two
 * files with 3 and 2 problems give 2.
 */
package com.huawei.codeelf.common.statusbar.actions;

import com.huawei.codeelf.common.statusbar.ActionName;
import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;

import java.util.List;
import java.util.Map;

/**
 * 检测
 */
public class RiskyCodeAction extends BaseAction {
    public RiskyCodeAction(Map<String, List<ProblemsWrapper>> psiElementMap) {
        super("", null, null);
        this.psiElementMap = psiElementMap;

        // Setting Button name
        this.message = String.format(ActionName.RISKY_CODE.displayName, psiElementMap.keySet().size());
        // Setting the template presentation gives every presentation of this action the same
        // computed label.
        this.getTemplatePresentation().setText(this.message);
    }
}
