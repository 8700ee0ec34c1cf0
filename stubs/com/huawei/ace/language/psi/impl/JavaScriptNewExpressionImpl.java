/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptNewExpressionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptNewExpression;
import com.intellij.lang.ASTNode;

public class JavaScriptNewExpressionImpl extends JavaScriptPsiElementImpl implements JavaScriptNewExpression {
    public JavaScriptNewExpressionImpl(ASTNode node) {
        super(node);
    }
}
