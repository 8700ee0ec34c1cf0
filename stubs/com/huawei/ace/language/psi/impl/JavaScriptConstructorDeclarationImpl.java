/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptConstructorDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptConstructorDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptConstructorDeclaration {
    public JavaScriptConstructorDeclarationImpl(ASTNode node) {
        super(node);
    }
}
