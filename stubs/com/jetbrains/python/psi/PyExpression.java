/*
 * Stand-in for the Python plug-in's PSI element PyExpression.
 */
package com.jetbrains.python.psi;


public interface PyExpression extends PyElement {
}
