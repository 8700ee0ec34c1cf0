/*
 * Stand-in for the Python plug-in's PSI element PyReferenceExpression.
 */
package com.jetbrains.python.psi;


public interface PyReferenceExpression extends PyExpression {
}
