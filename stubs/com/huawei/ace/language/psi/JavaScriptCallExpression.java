/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptCallExpression: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptCallExpression extends JavaScriptExpression {
    default JavaScriptArgumentList getArgumentList() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptArgumentList.class);
    }
}
