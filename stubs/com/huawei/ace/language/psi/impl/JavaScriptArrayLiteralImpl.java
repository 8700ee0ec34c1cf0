/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptArrayLiteralImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptExpression;
import com.intellij.lang.ASTNode;

public class JavaScriptArrayLiteralImpl extends JavaScriptPsiElementImpl implements JavaScriptExpression {
    public JavaScriptArrayLiteralImpl(ASTNode node) {
        super(node);
    }
}
