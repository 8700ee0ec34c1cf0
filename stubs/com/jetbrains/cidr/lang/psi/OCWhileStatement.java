/*
 * Stand-in for the C/C++ language plug-in's PSI element OCWhileStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCWhileStatement extends OCStatement, com.huawei.ideacpp.psi.CPPWhileStatement {
}
