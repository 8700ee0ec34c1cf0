/*
 * Stand-in for the Go language plug-in's PSI element GoReferenceExpression.
 */
package com.goide.psi;

import com.intellij.psi.PsiElement;

public interface GoReferenceExpression extends GoExpression {
    PsiElement getIdentifier();

    GoReferenceExpression getQualifier();

    PsiElement resolve();
}
