/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptMethodSignatureImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptMethodSignature;
import com.intellij.lang.ASTNode;

public class JavaScriptMethodSignatureImpl extends JavaScriptPsiElementImpl implements JavaScriptMethodSignature {
    public JavaScriptMethodSignatureImpl(ASTNode node) {
        super(node);
    }
}
