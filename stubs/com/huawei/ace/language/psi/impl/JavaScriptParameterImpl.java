/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptParameterImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptParameter;
import com.intellij.lang.ASTNode;

public class JavaScriptParameterImpl extends JavaScriptPsiElementImpl implements JavaScriptParameter {
    public JavaScriptParameterImpl(ASTNode node) {
        super(node);
    }
}
