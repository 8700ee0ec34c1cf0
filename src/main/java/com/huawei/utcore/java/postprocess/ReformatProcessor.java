/*
 * Reformats the test file through PostProcessUtil.reformat and makes no other change. The
 * constructor only forwards the source, test and framework context to the base processor.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

/**
 * 代码格式化后处理器
 */
public class ReformatProcessor extends PostProcessor{
    public ReformatProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                             TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        PostProcessUtil.reformat(testFile);
    }
}
