/*
 * Stand-in for the Go language plug-in's PSI element GoTypeReferenceExpression.
 */
package com.goide.psi;

import com.intellij.psi.PsiElement;

public interface GoTypeReferenceExpression extends GoCompositeElement {
    PsiElement resolve();
}
