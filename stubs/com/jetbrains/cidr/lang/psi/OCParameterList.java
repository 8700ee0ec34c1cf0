/*
 * Stand-in for the C/C++ language plug-in's PSI element OCParameterList.
 */
package com.jetbrains.cidr.lang.psi;

import java.util.List;

public interface OCParameterList extends OCElement {
    /** The parameters' declarators. */
    List<OCDeclarator> getParameters();
}
