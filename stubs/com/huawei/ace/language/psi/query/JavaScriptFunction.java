/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFunction: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi.query;

import com.huawei.ace.language.psi.JavaScriptPsiElement;

public interface JavaScriptFunction extends JavaScriptPsiElement {
}
