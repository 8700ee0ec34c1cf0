/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptIdentifierName: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptIdentifierName extends JavaScriptPsiElement {
    default String getName() {
        return getText();
    }
}
