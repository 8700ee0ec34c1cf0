/*
 * Stand-in for the C/C++ language plug-in's PSI element OCTryStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCTryStatement extends OCStatement, com.huawei.ideacpp.psi.CPPTryStatement {
    com.intellij.psi.PsiElement getFinallySection();
}
