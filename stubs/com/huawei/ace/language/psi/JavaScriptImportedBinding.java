/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptImportedBinding: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptImportedBinding extends JavaScriptPsiElement {
    /** The local name: the alias of {@code a as b}, else the imported name. */
    default String getName() {
        String text = getText();
        return text.contains(" as ") ? text.substring(text.lastIndexOf(' ') + 1) : text;
    }
}
