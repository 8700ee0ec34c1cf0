/*
 * Stand-in for the C/C++ language plug-in's PSI element OCDoWhileStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCDoWhileStatement extends OCStatement, com.huawei.ideacpp.psi.CPPDoWhileStatement {
}
