/*
 * Stand-in for the C/C++ language plug-in's PSI element OCExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCExpression extends OCElement {
}
