/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptForStatementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.intellij.lang.ASTNode;

public class JavaScriptForStatementImpl extends JavaScriptPsiElementImpl implements JavaScriptPsiElement {
    public JavaScriptForStatementImpl(ASTNode node) {
        super(node);
    }
}
