/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptNamedElement: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.navigation.NavigationItem;
import com.intellij.psi.util.PsiTreeUtil;

public interface JavaScriptNamedElement extends JavaScriptPsiElement, NavigationItem {
    default String getName() {
        JavaScriptIdentifierName name = PsiTreeUtil.getChildOfType(this, JavaScriptIdentifierName.class);
        return name == null ? null : name.getText();
    }
}
