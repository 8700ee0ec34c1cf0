/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCatchSection.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCCatchSection extends OCElement {
}
