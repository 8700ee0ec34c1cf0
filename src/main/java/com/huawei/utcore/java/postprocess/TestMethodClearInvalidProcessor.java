/*
 * Deletes generated test methods that never call into the class under test. Calls nested inside
 * stubbing calls accepted by PsiExpressionUtil.isWhen are ignored, though the when calls
 * themselves are still checked. For every other call, the element that PsiExpressionUtil.getCaller
 * reports is mapped to a class, and the method survives only if one of these classes has the same
 * qualified name as srcClass.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 清理无效用例
 */
public class TestMethodClearInvalidProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodClearInvalidProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass,
                                           PsiClass saTestClass, TestFrameworkEnum testFrameworkEnum,
                                           MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        // 收集when语句，其内部的方法调用不计入
        List<PsiMethodCallExpression> whens = PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
            .stream()
            .filter(PsiExpressionUtil::isWhen)
            .collect(Collectors.toList());
        // 无效用例当且仅当测试方法里不存在本类的方法调用
        boolean hasExecution = PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
            .stream()
            .filter(callExpression -> whens.stream().noneMatch(when -> PsiTreeUtil.isAncestor(when, callExpression, true)))
            .map(PsiExpressionUtil::getCaller)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(psiElement ->
            {
                // A field or local variable counts through the class of its declared type, a class
                // element counts as itself, and anything else, such as a method parameter,
                // contributes nothing. For example, calling service.run() on a field typed as the
                // source class keeps the test, while a test that only stubs service.run() inside
                // when(...) is deleted.
                if (psiElement instanceof PsiField) {
                    PsiField psiField = (PsiField) psiElement;
                    return PsiTypeUtil.getOptionalPsiClass(psiField.getType());
                } else if (psiElement instanceof PsiClass) {
                    return Optional.of((PsiClass) psiElement);
                } else if (psiElement instanceof PsiLocalVariable) {
                    PsiLocalVariable psiLocalVariable = (PsiLocalVariable) psiElement;
                    return PsiTypeUtil.getOptionalPsiClass(psiLocalVariable.getType());
                } else {
                    return Optional.empty();
                }
            })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(obj -> obj instanceof PsiClass)
            .map(obj -> (PsiClass) obj)
            .anyMatch(psiClass -> Objects.equals(this.srcClass.getQualifiedName(), psiClass.getQualifiedName()));
        if (!hasExecution) {
            // 无效用例直接干掉
            delete(testMethod);
        }
    }
}
