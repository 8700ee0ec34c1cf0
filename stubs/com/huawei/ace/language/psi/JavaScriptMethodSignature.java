/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptMethodSignature: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptMethodSignature extends JavaScriptNamedElement {
}
