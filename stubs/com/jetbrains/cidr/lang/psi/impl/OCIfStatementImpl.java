/*
 * Stand-in for the C/C++ language plug-in's PSI class OCIfStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCIfStatementImpl extends com.huawei.ideacpp.psi.impl.CPPIfStatementImpl implements OCIfStatement {
    public OCIfStatementImpl(ASTNode node) {
        super(node);
    }

    /** The statement after the "else" keyword, null without one. */
    @Override
    public com.intellij.psi.PsiElement getElseBranch() {
        for (com.intellij.psi.PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("else".equals(child.getText())) {
                return com.intellij.psi.util.PsiTreeUtil.skipWhitespacesAndCommentsForward(child);
            }
        }
        return null;
    }
}
