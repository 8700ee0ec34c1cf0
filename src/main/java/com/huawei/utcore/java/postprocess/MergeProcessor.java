/*
 * Merges the test methods of saTestClass into testClass through PostProcessUtil.mergeTestMethods,
 * which alone decides which methods are taken and how clashes are handled.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

/**
 * 合并LLM生成的测试用例和SA生成的测试用例
 *
 */
public class MergeProcessor extends PostProcessor {
    public MergeProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                          TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        PostProcessUtil.mergeTestMethods(testClass, saTestClass);
    }
}
