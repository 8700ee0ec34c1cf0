/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptInterfaceDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptInterfaceDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptInterfaceDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptInterfaceDeclaration {
    public JavaScriptInterfaceDeclarationImpl(ASTNode node) {
        super(node);
    }
}
