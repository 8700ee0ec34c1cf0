/*
 * Post-processor that adjusts the test class declaration. It adds a lenient Mockito class
 * annotation that matches the test framework when none is present, then renames the class to the
 * name FileUtil derives from the source class.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.FileUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;

/**
 * 类后置处理
 *
 */
public class ClassProcessor extends PostProcessor {
    public ClassProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
            TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        fixClassAnnotation();
        fixClassName();
    }

    private void fixClassAnnotation() {
        PsiModifierList modifierList = testClass.getModifierList();
        if (modifierList == null) {
            return;
        }
        PsiElement[] children = modifierList.getChildren();
        // 没有MockitoSettings注解时才添加
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT5
                && mockFrameworkEnum == MockFrameworkEnum.MOCKITO
                && !modifierList.getText().contains("@MockitoSettings")) {
            // Lenient strictness here, and the Silent runner for JUnit 4 below, stop Mockito from
            // failing tests over unused stubs.
            PsiAnnotation psiAnnotation = factory.createAnnotationFromText("@MockitoSettings(strictness = Strictness"
                    + ".LENIENT)", null);
            if (children.length > 0) {
                addBefore(modifierList, psiAnnotation, children[0]);
            } else {
                add(modifierList, psiAnnotation);
            }
        }
        if (testFrameworkEnum == TestFrameworkEnum.JUNIT4
                && mockFrameworkEnum == MockFrameworkEnum.MOCKITO
                && !modifierList.getText().contains("@RunWith")) {
            PsiAnnotation psiAnnotation = factory.createAnnotationFromText("@RunWith"
                    + "(MockitoJUnitRunner.Silent.class)", null);
            if (children.length > 0) {
                addBefore(modifierList, psiAnnotation, children[0]);
            } else {
                add(modifierList, psiAnnotation);
            }
        }
    }

    /**
     * Overwrites the generated class's name with one based on srcClass, regardless of what the
     * class was called before.
     */
    private void fixClassName() {
        testClass.setName(FileUtil.getTestFileName(this.srcClass));
    }
}
