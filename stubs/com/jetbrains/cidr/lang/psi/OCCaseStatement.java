/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCaseStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCCaseStatement extends OCStatement {
}
