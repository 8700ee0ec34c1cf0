/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptInitializer: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptInitializer extends JavaScriptPsiElement {
}
