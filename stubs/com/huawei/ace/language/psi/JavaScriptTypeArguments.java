/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeArguments: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptTypeArguments extends JavaScriptPsiElement {
}
