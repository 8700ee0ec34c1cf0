/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptVariableStatementImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.intellij.lang.ASTNode;

public class JavaScriptVariableStatementImpl extends JavaScriptPsiElementImpl implements JavaScriptVariableStatement {
    public JavaScriptVariableStatementImpl(ASTNode node) {
        super(node);
    }
}
