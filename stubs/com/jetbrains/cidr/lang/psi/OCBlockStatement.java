/*
 * Stand-in for the C/C++ language plug-in's PSI element OCBlockStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCBlockStatement extends OCStatement, com.huawei.ideacpp.psi.CPPCompoundStatement {
}
