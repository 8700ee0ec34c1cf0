/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptClassElement: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptClassElement extends JavaScriptPsiElement {
    default JavaScriptField getField() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptField.class);
    }

    default JavaScriptFieldDefinition getFieldDefinition() {
        return PsiTreeUtil.getChildOfType(getField(), JavaScriptFieldDefinition.class);
    }

    default JavaScriptConstructorDeclaration getConstructorDeclaration() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptConstructorDeclaration.class);
    }
}
