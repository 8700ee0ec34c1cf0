/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptComponentStatement: an element of the ArkTS/TypeScript syntax tree
 * (the stand-in parser makes no node of this kind).
 */
package com.huawei.ace.language.psi;

public interface JavaScriptComponentStatement extends JavaScriptPsiElement {
}
