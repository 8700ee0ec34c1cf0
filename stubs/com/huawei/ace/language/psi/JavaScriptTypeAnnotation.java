/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeAnnotation: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptTypeAnnotation extends JavaScriptPsiElement {
    default JavaScriptType getType() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptType.class);
    }
}
