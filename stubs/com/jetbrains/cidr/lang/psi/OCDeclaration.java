/*
 * Stand-in for the C/C++ language plug-in's PSI element OCDeclaration.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCDeclaration extends OCStatement {
}
