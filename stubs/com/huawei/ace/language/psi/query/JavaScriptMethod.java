/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptMethod: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi.query;

public interface JavaScriptMethod extends JavaScriptFunction {
}
