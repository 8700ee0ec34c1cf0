/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptTypeMemberList: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptTypeMemberList extends JavaScriptPsiElement {
}
