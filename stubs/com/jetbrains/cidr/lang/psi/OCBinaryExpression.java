/*
 * Stand-in for the C/C++ language plug-in's PSI element OCBinaryExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCBinaryExpression extends OCExpression {
}
