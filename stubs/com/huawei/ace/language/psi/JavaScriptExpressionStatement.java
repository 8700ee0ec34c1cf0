/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptExpressionStatement: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptExpressionStatement extends JavaScriptPsiElement {
    default JavaScriptExpression getExpression() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptExpression.class);
    }
}
