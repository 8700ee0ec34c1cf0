/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptFunctionDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptFunctionDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptFunctionDeclaration {
    public JavaScriptFunctionDeclarationImpl(ASTNode node) {
        super(node);
    }
}
