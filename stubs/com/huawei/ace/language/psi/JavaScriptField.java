/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptField: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptField extends JavaScriptPsiElement {
}
