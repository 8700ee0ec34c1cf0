/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptImportDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptImportDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptImportDeclaration {
    public JavaScriptImportDeclarationImpl(ASTNode node) {
        super(node);
    }
}
