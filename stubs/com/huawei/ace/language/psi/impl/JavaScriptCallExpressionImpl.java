/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptCallExpressionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.intellij.lang.ASTNode;

public class JavaScriptCallExpressionImpl extends JavaScriptPsiElementImpl implements JavaScriptCallExpression {
    public JavaScriptCallExpressionImpl(ASTNode node) {
        super(node);
    }
}
