/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptReferenceTypeImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.huawei.ace.language.psi.JavaScriptTypeArguments;

public class JavaScriptReferenceTypeImpl extends JavaScriptPsiElementImpl implements JavaScriptReferenceType {
    public JavaScriptReferenceTypeImpl(ASTNode node) {
        super(node);
    }

    public JavaScriptTypeArguments getTypeArguments() {
        return PsiTreeUtil.getChildOfType(this, JavaScriptTypeArguments.class);
    }
}
