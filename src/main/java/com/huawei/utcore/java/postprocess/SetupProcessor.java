/*
 * Repairs the setup method of the inherited testClass against the setup method of saTestClass.
 * When PsiMethodUtil finds a setup method in both classes, the pair goes to the inherited
 * fixCommonMethod with the testClass method first. If either class has no setup method, nothing
 * changes.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

/**
 * @description: setup后处理
 */
public class SetupProcessor extends PostProcessor {
    public SetupProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                          TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        PsiMethodUtil.getSetUp(testClass).ifPresent(llmSetUp -> PsiMethodUtil.getSetUp(saTestClass)
                .ifPresent(saSetup -> fixCommonMethod(llmSetUp, saSetup)));
    }
}
