/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptArgumentList: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.capability.JavaScriptArgumentListCapability;

public interface JavaScriptArgumentList extends JavaScriptPsiElement, JavaScriptArgumentListCapability {
}
