/*
 * Stand-in for the Go language plug-in's PSI element GoType.
 */
package com.goide.psi;

import com.intellij.psi.PsiElement;

public interface GoType extends GoCompositeElement {
    GoTypeReferenceExpression getTypeReferenceExpression();

    /** The declaration the type names (a type spec), null for a type written out in place. */
    default PsiElement contextlessResolve() {
        GoTypeReferenceExpression reference = getTypeReferenceExpression();
        return reference == null ? null : reference.resolve();
    }
}
