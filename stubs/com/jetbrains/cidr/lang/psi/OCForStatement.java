/*
 * Stand-in for the C/C++ language plug-in's PSI element OCForStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCForStatement extends OCStatement, com.huawei.ideacpp.psi.CPPForStatement {
}
