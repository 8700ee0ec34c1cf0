/*
 * Stand-in for the C/C++ language plug-in's PSI element OCStatement.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCStatement extends OCElement {
}
