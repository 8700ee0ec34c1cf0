/*
 * Stand-in for the C/C++ language plug-in's PSI element OCTemplateArgumentList.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCTemplateArgumentList extends OCElement {
}
