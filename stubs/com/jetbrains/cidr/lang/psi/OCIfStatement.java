/*
 * Stand-in for the C/C++ language plug-in's PSI element OCIfStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCIfStatement extends OCStatement, com.huawei.ideacpp.psi.CPPIfStatement {
    com.intellij.psi.PsiElement getElseBranch();
}
