/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptTypeAliasDeclarationImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptTypeAliasDeclaration;
import com.intellij.lang.ASTNode;

public class JavaScriptTypeAliasDeclarationImpl extends JavaScriptPsiElementImpl implements JavaScriptTypeAliasDeclaration {
    public JavaScriptTypeAliasDeclarationImpl(ASTNode node) {
        super(node);
    }
}
