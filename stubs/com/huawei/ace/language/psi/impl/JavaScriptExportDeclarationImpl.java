/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptExportDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptExportDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptExportDeclaration {
    public JavaScriptExportDeclarationImpl(ASTNode node) {
        super(node);
    }
}
