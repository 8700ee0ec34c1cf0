/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptArgumentListImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.intellij.lang.ASTNode;

public class JavaScriptArgumentListImpl extends JavaScriptPsiElementImpl implements JavaScriptArgumentList {
    public JavaScriptArgumentListImpl(ASTNode node) {
        super(node);
    }
}
