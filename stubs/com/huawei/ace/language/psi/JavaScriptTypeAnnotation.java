/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeAnnotation: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptTypeAnnotation extends JavaScriptPsiElement {
}
