/*
 * Stand-in for the Python plug-in's reference expression.
 */
package com.jetbrains.python.psi;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public interface PyReferenceExpression extends PyExpression {
}
