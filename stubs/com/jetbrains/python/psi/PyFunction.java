/*
 * Stand-in for the Python plug-in's function.
 */
package com.jetbrains.python.psi;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public interface PyFunction extends PyElement, PsiNamedElement {
    StructuredDocString getStructuredDocString();

    PyStringLiteralExpression getDocStringExpression();

    PsiElement getNameIdentifier();
}
