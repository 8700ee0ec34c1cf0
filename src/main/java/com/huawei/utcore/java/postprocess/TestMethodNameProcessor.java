/*
 * Gives each test method a name unique among those this processor has already handled, then
 * rewrites it in the configured name style while keeping the source method's name in its original
 * spelling.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.java.utils.ContentUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.HashSet;
import java.util.Set;

public class TestMethodNameProcessor extends PostProcessor implements ITestMethodProcessor {
    /**
     * Shared by every fixTestMethod call on this instance, so uniqueness holds across all test
     * methods of one postProcess run.
     */
    private final Set<String> testMethodNames = new HashSet<>();
    public TestMethodNameProcessor(final PsiClass srcClass, final PsiMethod sourceMethod,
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
        // The set holds the names already given to earlier test methods, so getUniqueName avoids clashes.
        testMethod.setName(CommonContentUtil.getUniqueName(testMethodNames, testMethod.getName()));
        // The recorded name is the unique one, taken before the style conversion below.
        testMethodNames.add(testMethod.getName());
        String methodName = testMethod.getName();
        methodName = ContentUtil.getTestMethodNameWithNameStyle(methodName, false);
        // If the styled name contains the camel2Snake form of the source method's name, its first
        // occurrence is put back to the source name as written.
        methodName = methodName.replaceFirst(CommonContentUtil.camel2Snake(srcMethod.getName()), srcMethod.getName());
        testMethod.setName(methodName);
    }
}
