/*
 * Stand-in for the Python plug-in's PSI element PyTargetExpression.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNamedElement;

public interface PyTargetExpression extends PyExpression, PsiNamedElement {
}
