/*
 * Stand-in for the C/C++ language plug-in's PSI element OCQualifiedExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCQualifiedExpression extends OCExpression {
    OCExpression getQualifier();

    String getSymbolName();
}
