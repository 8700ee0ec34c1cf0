/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCppUsingStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCCppUsingStatement extends OCStatement {
}
