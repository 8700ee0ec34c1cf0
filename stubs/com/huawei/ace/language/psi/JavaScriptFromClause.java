/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFromClause: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptFromClause extends JavaScriptPsiElement {
    default JavaScriptImportSpecifier getImportSpecifier() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptImportSpecifier.class);
    }
}
