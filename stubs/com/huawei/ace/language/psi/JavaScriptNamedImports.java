/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptNamedImports: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptNamedImports extends JavaScriptPsiElement {
}
