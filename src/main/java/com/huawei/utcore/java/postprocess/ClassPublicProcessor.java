/*
 * Post-processor that makes the test class public when it lacks the public modifier, by inserting
 * a public keyword directly before the class keyword among the class's direct children.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.stream.Stream;

public class ClassPublicProcessor extends PostProcessor {
    public ClassPublicProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
            TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }


    @Override
    public void postProcess() {
        // The keyword is searched among direct children, so public is inserted after the modifier
        // list with any annotations or modifiers. A declaration with no direct "class" keyword
        // child, such as an interface, gets nothing inserted.
        if (!testClass.hasModifierProperty(PsiModifier.PUBLIC)) {
            // 将类的权限修饰符设置为public
            Stream.of(testClass.getChildren())
                    .filter(psiElement -> psiElement instanceof PsiKeyword)
                    .map(psiElement -> (PsiKeyword) psiElement)
                    .filter(psiKeyword -> psiKeyword.getText().equals("class"))
                    .findAny()
                    .ifPresent(psiKeyword -> {
                        PsiKeyword keyword = factory.createKeyword(PsiModifier.PUBLIC);
                        addBefore(testClass, keyword, psiKeyword);
                    });
        }
    }
}
