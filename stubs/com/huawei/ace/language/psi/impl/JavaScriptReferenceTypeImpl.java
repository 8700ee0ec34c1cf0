/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptReferenceTypeImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.intellij.lang.ASTNode;

public class JavaScriptReferenceTypeImpl extends JavaScriptPsiElementImpl implements JavaScriptReferenceType {
    public JavaScriptReferenceTypeImpl(ASTNode node) {
        super(node);
    }
}
