/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptCallExpression: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptCallExpression extends JavaScriptExpression {
}
