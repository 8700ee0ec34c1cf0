/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptDefaultClauseImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptPsiElement;
import com.intellij.lang.ASTNode;

public class JavaScriptDefaultClauseImpl extends JavaScriptPsiElementImpl implements JavaScriptPsiElement {
    public JavaScriptDefaultClauseImpl(ASTNode node) {
        super(node);
    }
}
