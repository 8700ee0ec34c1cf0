/*
 * Stand-in for the ArkTS language plug-in's base PSI class: every node of the tree built by the stand-in parser
 * (JavaScriptParser) is one of its subclasses.
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

public class JavaScriptPsiElementImpl extends ASTWrapperPsiElement implements JavaScriptPsiElement {
    public JavaScriptPsiElementImpl(ASTNode node) {
        super(node);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Impl", "");
    }
}
