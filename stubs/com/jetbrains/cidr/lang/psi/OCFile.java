/*
 * Stand-in for the C/C++ language plug-in's PSI element OCFile.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCFile extends OCPsiFile {
}
