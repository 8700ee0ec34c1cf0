/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFieldDefinition: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptFieldDefinition extends JavaScriptNamedElement {
    default JavaScriptInitializer getInitializer() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptInitializer.class);
    }
}
