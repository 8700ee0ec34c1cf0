/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptMemberExpressionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptExpression;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;

public class JavaScriptMemberExpressionImpl extends JavaScriptPsiElementImpl implements JavaScriptExpression {
    public JavaScriptMemberExpressionImpl(ASTNode node) {
        super(node);
    }

    /** The member name: b of a.b (null for a[i]). */
    public PsiElement getIdentifyingElement() {
        PsiElement last = getLastChild();
        return last instanceof JavaScriptIdentifierName ? last : null;
    }
}
