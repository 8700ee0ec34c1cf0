/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptTypeArgumentListImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptTypeArgumentList;
import com.intellij.lang.ASTNode;

public class JavaScriptTypeArgumentListImpl extends JavaScriptPsiElementImpl implements JavaScriptTypeArgumentList {
    public JavaScriptTypeArgumentListImpl(ASTNode node) {
        super(node);
    }
}
