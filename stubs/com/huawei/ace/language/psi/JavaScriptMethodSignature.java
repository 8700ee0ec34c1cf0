/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptMethodSignature: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptMethodSignature extends JavaScriptNamedElement {
    default JavaScriptTypeAnnotation getTypeAnnotation() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptTypeAnnotation.class);
    }
}
