/*
 * Stand-in for the Python plug-in's PSI element PyClass.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiNameIdentifierOwner;

public interface PyClass extends PyElement, PsiNameIdentifierOwner {
    /** The functions defined directly in the class body. */
    PyFunction[] getMethods();
}
