/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptBlockStatementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.intellij.lang.ASTNode;

public class JavaScriptBlockStatementImpl extends JavaScriptPsiElementImpl implements JavaScriptBlockStatement {
    public JavaScriptBlockStatementImpl(ASTNode node) {
        super(node);
    }
}
