/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptNewExpression: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptNewExpression extends JavaScriptExpression {
}
