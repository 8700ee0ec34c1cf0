/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptMethodDefinition: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.query.JavaScriptMethod;

public interface JavaScriptMethodDefinition extends JavaScriptMethod {
}
