/*
 * Stand-in for the C/C++ language plug-in's PSI element OCSwitchStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCSwitchStatement extends OCStatement, com.huawei.ideacpp.psi.CPPSwitchStatement {
}
