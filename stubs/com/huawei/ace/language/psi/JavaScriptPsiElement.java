/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptPsiElement: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.intellij.psi.PsiElement;

public interface JavaScriptPsiElement extends PsiElement {
}
