/*
 * Stand-in for the C/C++ language plug-in's PSI element OCForeachStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCForeachStatement extends OCStatement, com.huawei.ideacpp.psi.CPPForRangeStatement {
}
