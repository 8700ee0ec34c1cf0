/*
 * Stand-in for the Python plug-in's PSI element PyDecorator (one @name(...) line).
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNamedElement;

public interface PyDecorator extends PyElement, PsiNamedElement {
}
