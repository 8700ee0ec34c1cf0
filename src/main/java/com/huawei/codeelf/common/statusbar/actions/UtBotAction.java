/*
 * Builds the unit-test-bot action, whose label is the UTBOT template formatted with the number of
 * files in the map, not the number of problems.
 */
package com.huawei.codeelf.common.statusbar.actions;

import com.huawei.codeelf.common.statusbar.ActionName;
import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;

import java.util.List;
import java.util.Map;

/**
 * 检测
 */
public class UtBotAction extends BaseAction {
    public UtBotAction(Map<String, List<ProblemsWrapper>> psiElementMap) {
        super("", null, null);
        this.psiElementMap = psiElementMap;

        // Setting Button name
        this.message = String.format(ActionName.UTBOT.displayName, psiElementMap.keySet().size());
        this.getTemplatePresentation().setText(this.message);
    }
}
