/*
 * Makes every test method public by adding the public keyword to its modifier list when it is
 * missing.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiMethod;

public class TestMethodPublicProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodPublicProcessor(PsiClass srcClass, final PsiMethod sourceMethod,
                                     final PsiClass llmTestClass, final PsiClass saTestClass,
                                     final TestFrameworkEnum testFrameworkEnum, final MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        // Methods that are already public are skipped, so the modifier is never added twice.
        if (testMethod.hasModifierProperty(PsiKeyword.PUBLIC)) {
            return;
        }
        PsiKeyword psiKeyword = factory.createKeyword(PsiKeyword.PUBLIC);
        add(testMethod.getModifierList(), psiKeyword);
    }
}
