/*
 * Stand-in for the ArkTS language plug-in's argument-list capability: the argument expressions of a call.
 */
package com.huawei.ace.language.psi.capability;

import com.huawei.ace.language.psi.JavaScriptExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public interface JavaScriptArgumentListCapability extends PsiElement {
    default List<JavaScriptExpression> getExpressionList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JavaScriptExpression.class);
    }
}
