/*
 * Stand-in for the C/C++ language plug-in's PSI element OCExpressionStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCExpressionStatement extends OCStatement {
}
