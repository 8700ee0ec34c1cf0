/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptEtsClassDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptEtsClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptStructDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptEtsClassDeclarationImpl extends JavaScriptPsiElementImpl
    implements JavaScriptEtsClassDeclaration, JavaScriptStructDeclaration {
    public JavaScriptEtsClassDeclarationImpl(ASTNode node) {
        super(node);
    }
}
