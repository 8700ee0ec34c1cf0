/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptConstructorDeclaration: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.psi.query.JavaScriptFunction;

public interface JavaScriptConstructorDeclaration extends JavaScriptFunction {
    default String getName() {
        return "constructor";
    }
}
