/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptClassDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptClassDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptClassDeclaration {
    public JavaScriptClassDeclarationImpl(ASTNode node) {
        super(node);
    }
}
