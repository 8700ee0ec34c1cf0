/*
 * Stand-in for the C/C++ language plug-in's PSI element OCReturnStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCReturnStatement extends OCStatement {
}
