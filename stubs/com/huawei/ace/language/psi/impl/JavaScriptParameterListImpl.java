/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptParameterListImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.intellij.lang.ASTNode;

public class JavaScriptParameterListImpl extends JavaScriptPsiElementImpl implements JavaScriptParameterList {
    public JavaScriptParameterListImpl(ASTNode node) {
        super(node);
    }
}
