/*
 * Stand-in for the Python plug-in's string literal.
 */
package com.jetbrains.python.psi;

public interface PyStringLiteralExpression extends PyExpression {
    String getStringValue();
}
