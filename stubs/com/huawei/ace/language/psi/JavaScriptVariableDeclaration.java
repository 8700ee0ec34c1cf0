/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptVariableDeclaration: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptVariableDeclaration extends JavaScriptNamedElement {
    default JavaScriptInitializer getInitializer() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptInitializer.class);
    }

    default JavaScriptIdentifierName getIdentifierName() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptIdentifierName.class);
    }
}
