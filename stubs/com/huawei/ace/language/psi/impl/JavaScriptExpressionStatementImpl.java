/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptExpressionStatementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.intellij.lang.ASTNode;

public class JavaScriptExpressionStatementImpl extends JavaScriptPsiElementImpl implements JavaScriptExpressionStatement {
    public JavaScriptExpressionStatementImpl(ASTNode node) {
        super(node);
    }
}
