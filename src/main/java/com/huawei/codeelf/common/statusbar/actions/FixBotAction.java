/*
 * Builds the fix-bot status-bar action, whose label is the FIXBOT template formatted with the
 * total number of problems across all files.
 */
package com.huawei.codeelf.common.statusbar.actions;

import com.huawei.codeelf.common.statusbar.ActionName;
import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;

import java.util.List;
import java.util.Map;

/**
 * 检查
 */
public class FixBotAction extends BaseAction {
    public FixBotAction(Map<String, List<ProblemsWrapper>> psiElementMap) {
        super("", null, null);
        this.psiElementMap = psiElementMap;
        int count = 0;
        // Sums list sizes, not keys: two files with 3 and 2 problems give 5, and an empty map
        // gives 0.
        for (Map.Entry<String, List<ProblemsWrapper>> entry : psiElementMap.entrySet()) {
            count += entry.getValue().size();
        }
        // Setting Button name
        this.message = String.format(ActionName.FIXBOT.displayName, count);
        this.getTemplatePresentation().setText(this.message);
    }
}
