/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptClassExpressionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptClassExpression;
import com.intellij.lang.ASTNode;

public class JavaScriptClassExpressionImpl extends JavaScriptPsiElementImpl implements JavaScriptClassExpression {
    public JavaScriptClassExpressionImpl(ASTNode node) {
        super(node);
    }
}
