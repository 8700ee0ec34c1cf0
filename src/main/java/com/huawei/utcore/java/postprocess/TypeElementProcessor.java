/*
 * Removes declarations in the test file that use a class type that cannot be resolved or accessed.
 * Every type element is checked; primitive and array types are ignored, and a failing type is
 * deleted with its enclosing statement or field, plus its type-argument list when it sits in one.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

/**
 * TypeElement后处理器
 */
public class TypeElementProcessor extends PostProcessor {
    public TypeElementProcessor(PsiClass srcClass,
                                PsiMethod sourceMethod,
                                PsiClass llmTestClass,
                                PsiClass saTestClass,
                                TestFrameworkEnum testFrameworkEnum,
                                MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        fixInvalidTypeElement();
    }

    /**
     * Any type element that refers to an unresolved or inaccessible private class is removed along with its
     * enclosing statement or field.
     */
    private void fixInvalidTypeElement() {
        // The elements are collected before any deletion, so ones inside an already removed
        // statement are still visited.
        PsiTreeUtil.<PsiTypeElement>findChildrenOfType(testFile, PsiTypeElement.class)
            .forEach(psiTypeElement -> {
                PsiType type = psiTypeElement.getType();
                // Only class types can be resolved; types such as int or String[] pass through.
                if (!(type instanceof PsiClassType)) {
                    return;
                }
                PsiClassType classType = (PsiClassType) type;
                // PsiStatement、PsiField是语法层级额最小粒度 针对生成了新的小粒度比如PsiLiteralExpression这个不考虑删除哈
                PsiElement psiElement = PsiTreeUtil.getParentOfType(psiTypeElement, PsiStatement.class, PsiField.class);
                try {
                    PsiClass psiClass = classType.resolve();
                    // resolved non-private class, or private class accessible from here
                    if (psiClass != null && (!psiClass.hasModifierProperty(PsiModifier.PRIVATE)
                        || PsiUtil.isAccessible(psiClass, psiTypeElement, null))) {
                        return;
                    }
                    // unresolved or inaccessible private class
                    PsiElement parent = psiTypeElement.getParent();
                    // For a type argument, as in List<Hidden>, the whole <Hidden> list is deleted
                    // before its statement.
                    if (parent instanceof PsiReferenceParameterList) {
                        delete(parent);
                    }
                    delete(psiElement);
                } catch (Exception e) {
                    // An exception during resolution or the access check is logged and treated
                    // like an invalid type, so the enclosing statement or field is still removed.
                    handleException(e, "fixInvalidTypeElement error: " + psiTypeElement.getText());
                    delete(psiElement);
                }
            });
    }
}
