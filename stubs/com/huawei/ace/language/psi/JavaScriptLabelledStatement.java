/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptLabelledStatement: an element of the ArkTS/TypeScript syntax tree
 * (the stand-in parser makes no node of this kind).
 */
package com.huawei.ace.language.psi;

public interface JavaScriptLabelledStatement extends JavaScriptPsiElement {
}
