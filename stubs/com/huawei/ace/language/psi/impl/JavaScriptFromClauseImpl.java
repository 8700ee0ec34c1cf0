/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptFromClauseImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptFromClause;
import com.intellij.lang.ASTNode;

public class JavaScriptFromClauseImpl extends JavaScriptPsiElementImpl implements JavaScriptFromClause {
    public JavaScriptFromClauseImpl(ASTNode node) {
        super(node);
    }
}
