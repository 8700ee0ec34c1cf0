/*
 * Adds the public modifier to JUnit 4 test methods that lack it, since JUnit 4 runs only public
 * test methods; under any other test framework the methods are left unchanged.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

/**
 * JUnit4测试方法补充public修饰符
 */
public class TestMethodJUnitProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodJUnitProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                                    TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            if (!testMethod.hasModifierProperty(PsiModifier.PUBLIC)) {
                PsiKeyword psiKeyword = factory.createKeyword(PsiKeyword.PUBLIC);
                // The keyword is added to the method's existing modifier list through the
                // inherited add, and methods that are already public are skipped so the keyword is
                // never doubled.
                add(testMethod.getModifierList(), psiKeyword);
            }
        }
    }
}
