/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptVariableDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptVariableDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptVariableDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptVariableDeclaration {
    public JavaScriptVariableDeclarationImpl(ASTNode node) {
        super(node);
    }
}
