/*
 * Stand-in for the C/C++ language plug-in's PSI element OCLiteralExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCLiteralExpression extends OCExpression {
}
