/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptPrimaryExpressionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptPrimaryExpression;
import com.intellij.lang.ASTNode;

public class JavaScriptPrimaryExpressionImpl extends JavaScriptPsiElementImpl implements JavaScriptPrimaryExpression {
    public JavaScriptPrimaryExpressionImpl(ASTNode node) {
        super(node);
    }
}
