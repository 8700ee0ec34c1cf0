/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptEnumDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptEnumDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptEnumDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptEnumDeclaration {
    public JavaScriptEnumDeclarationImpl(ASTNode node) {
        super(node);
    }
}
