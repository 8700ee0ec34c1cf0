/*
 * Maps the PSI element under the caret to the ArkTS function it belongs to, by checking the
 * element's parent and grandparent for a function or constructor declaration. Both methods return
 * an empty Optional when the shape does not match.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.psi.PsiElement;

import java.util.Optional;

/**
 * 描述：ArkTsServiceUtils
 */
public class ArkTsServiceUtils {
    /**
     * 根据点击的元素获取JavaScriptFunction或JavaScriptConstructorDeclaration
     *
     * @param clickedPsiElement 点击的元素
     * @return JavaScriptFunction或JavaScriptConstructorDeclaration
     */
    public static Optional<JavaScriptFunction> getValidArkTSFunctionByClick(PsiElement clickedPsiElement) {
        // A constructor declaration is also a JavaScriptFunction, so it can be returned directly
        // when it is the immediate parent.
        PsiElement parent = clickedPsiElement.getParent();
        if (parent instanceof JavaScriptConstructorDeclaration) {
            return Optional.of((JavaScriptFunction) parent);
        }
        // Otherwise the grandparent is checked. This covers a click on a name token whose parent
        // node sits directly under the function.
        parent = parent.getParent();
        if (parent instanceof JavaScriptFunction) {
            return Optional.of((JavaScriptFunction) parent);
        }
        return Optional.empty();
    }

    /**
     * 根据点击的元素获取符合条件的 JavaScriptFunction 实例。
     *
     * @param clickedPsiElement 点击的 PsiElement 元素。
     * @return 如果点击的元素符合条件，则返回包含 JavaScriptFunction 的 Optional；
     * 否则返回一个空的 Optional。
     */
    public static Optional<JavaScriptFunction> getValidArkTSFunctionByClickFunName(PsiElement clickedPsiElement) {
        // Stricter than getValidArkTSFunctionByClick: the parent must be an identifier-name node
        // and the grandparent the function, so clicks elsewhere inside a function do not match.
        if (clickedPsiElement.getParent() instanceof JavaScriptIdentifierNameImpl
                && clickedPsiElement.getParent().getParent() instanceof JavaScriptFunction) {
            return Optional.of((JavaScriptFunction) clickedPsiElement.getParent().getParent());
        }

        // A constructor matches only when it is the direct parent of the clicked element.
        if (clickedPsiElement.getParent() instanceof JavaScriptConstructorDeclaration) {
            return Optional.of((JavaScriptConstructorDeclaration) clickedPsiElement.getParent());
        }

        return Optional.empty();
    }
}
