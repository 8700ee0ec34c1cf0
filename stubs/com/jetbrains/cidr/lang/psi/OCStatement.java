/*
 * Stand-in for the C/C++ language plug-in's PSI element OCStatement; in the host its statements are also those of the
 * OpenHarmony C/C++ plug-in (com.huawei.ideacpp.psi), which the completion's request filter reads when both are there.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCStatement extends OCElement, com.huawei.ideacpp.psi.query.Statement {
}
