/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptImportSpecifier: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.impl.JavaScriptStringLiteralImpl;
import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptImportSpecifier extends JavaScriptPsiElement {
    default JavaScriptStringLiteralImpl getStringLiteral() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptStringLiteralImpl.class);
    }
}
