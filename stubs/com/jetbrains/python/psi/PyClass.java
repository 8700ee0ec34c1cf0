/*
 * Stand-in for the Python plug-in's class.
 */
package com.jetbrains.python.psi;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public interface PyClass extends PyElement, PsiNamedElement {
    java.util.List<PyTargetExpression> getClassAttributes();

    String getDocStringValue();

    PyExpression[] getSuperClassExpressions();

    PyFunction[] getMethods();

    PyClass[] getNestedClasses();
}
