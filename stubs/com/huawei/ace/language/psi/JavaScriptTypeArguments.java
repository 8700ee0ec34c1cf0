/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeArguments: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptTypeArguments extends JavaScriptPsiElement {
    default JavaScriptTypeArgumentList getTypeArgumentList() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptTypeArgumentList.class);
    }
}
