/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFromClause: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptFromClause extends JavaScriptPsiElement {
}
