/*
 * Stand-in for the Python plug-in's PSI element PyFunction.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNameIdentifierOwner;

public interface PyFunction extends PyElement, PsiNameIdentifierOwner {
    PyDecoratorList getDecoratorList();

    /** The class whose body defines the function, null for a top-level or nested function. */
    PyClass getContainingClass();
}
