/*
 * Moves a doc comment found inside a test method's modifier list or body to the front of the
 * method, ahead of its annotations and signature. fixTestMethod runs the modifier-list move first
 * and the body move second, and each move takes only the first doc comment it finds in its place.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * JavaDoc移动位置
 */
public class TestMethodJavaDocProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodJavaDocProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass,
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
        modifierJavaDoc(testMethod);
        bodyJavaDoc(testMethod);
    }

    private void modifierJavaDoc(PsiMethod testMethod) {
        PsiDocComment psiDocComment = PsiTreeUtil.findChildOfType(testMethod.getModifierList(), PsiDocComment.class);
        if (psiDocComment == null) {
            return;
        }
        // 放到方法头部
        this.addBefore(testMethod, psiDocComment.copy(), testMethod.getFirstChild());
        // The original is deleted only after its copy has been inserted as the method's new first
        // child, because the copy is made from the still-attached node.
        this.delete(psiDocComment);
    }

    private void bodyJavaDoc(PsiMethod testMethod) {
        // If the body holds several doc comments, only the first one found is moved and the rest
        // stay where they are.
        PsiDocComment psiDocComment = PsiTreeUtil.findChildOfType(testMethod.getBody(), PsiDocComment.class);
        if (psiDocComment == null) {
            return;
        }
        // 放到方法头部
        this.addBefore(testMethod, psiDocComment.copy(), testMethod.getFirstChild());
        this.delete(psiDocComment);
    }

}
