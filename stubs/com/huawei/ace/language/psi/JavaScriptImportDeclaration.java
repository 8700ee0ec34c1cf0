/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptImportDeclaration: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptImportDeclaration extends JavaScriptPsiElement {
    default JavaScriptFromClause getFromClause() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptFromClause.class);
    }

    default JavaScriptNamedImports getNamedImports() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptNamedImports.class);
    }

    default JavaScriptImportedBinding getImportedBinding() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptImportedBinding.class);
    }
}
