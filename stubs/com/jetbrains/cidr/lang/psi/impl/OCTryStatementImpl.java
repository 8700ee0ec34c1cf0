/*
 * Stand-in for the C/C++ language plug-in's PSI class OCTryStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCTryStatementImpl extends OCElementBase implements OCTryStatement {
    public OCTryStatementImpl(ASTNode node) {
        super(node);
    }

    /** The "finally" part (from the keyword to its block), null without one. */
    @Override
    public com.intellij.psi.PsiElement getFinallySection() {
        for (com.intellij.psi.PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getText().startsWith("finally")) {
                return child;
            }
        }
        return null;
    }
}
