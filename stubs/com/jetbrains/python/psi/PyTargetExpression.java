/*
 * Stand-in for the Python plug-in's PSI element PyTargetExpression.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNamedElement;

public interface PyTargetExpression extends PyExpression, PsiNamedElement {
    /** The expression assigned to the name: the next expression after it. */
    default PyExpression findAssignedValue() {
        return com.intellij.psi.util.PsiTreeUtil.getNextSiblingOfType(this, PyExpression.class);
    }
}
