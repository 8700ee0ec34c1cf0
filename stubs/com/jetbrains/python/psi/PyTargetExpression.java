/*
 * Stand-in for the Python plug-in's target expression.
 */
package com.jetbrains.python.psi;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public interface PyTargetExpression extends PyExpression {
    PyExpression findAssignedValue();

    String getName();
}
