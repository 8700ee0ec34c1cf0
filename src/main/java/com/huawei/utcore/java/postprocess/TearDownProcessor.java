/*
 * Repairs the teardown method of the inherited testClass against the teardown method of
 * saTestClass. When PsiMethodUtil finds one in both classes, the two are passed to the inherited
 * fixCommonMethod with the testClass method first. If either class lacks a teardown method, the
 * processor does nothing.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

/**
 * @description: tearDown后处理
 */
public class TearDownProcessor extends PostProcessor {

    public TearDownProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                             TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        PsiMethodUtil.getTearDown(testClass).ifPresent(llmTearDown -> PsiMethodUtil.getTearDown(saTestClass)
                .ifPresent(saTearDown -> fixCommonMethod(llmTearDown, saTearDown)));
    }
}
