/*
 * Stand-in for the C/C++ language plug-in's PSI element OCAssignmentExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCAssignmentExpression extends OCExpression {
}
