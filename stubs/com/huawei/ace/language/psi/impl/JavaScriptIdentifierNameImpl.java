/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptIdentifierNameImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.intellij.lang.ASTNode;

public class JavaScriptIdentifierNameImpl extends JavaScriptPsiElementImpl implements JavaScriptIdentifierName {
    public JavaScriptIdentifierNameImpl(ASTNode node) {
        super(node);
    }
}
