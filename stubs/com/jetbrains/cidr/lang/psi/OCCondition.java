/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCondition.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCCondition extends OCElement {
}
