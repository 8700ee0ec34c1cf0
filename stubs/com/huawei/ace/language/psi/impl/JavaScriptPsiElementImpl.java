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

    /** A named element's name (its identifier name child); the base class's null otherwise. */
    @Override
    public String getName() {
        com.huawei.ace.language.psi.JavaScriptIdentifierName name = com.intellij.psi.util.PsiTreeUtil.getChildOfType(
            this, com.huawei.ace.language.psi.JavaScriptIdentifierName.class);
        return this instanceof com.huawei.ace.language.psi.JavaScriptNamedElement && name != null ? name.getText()
            : super.getName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Impl", "");
    }
}
