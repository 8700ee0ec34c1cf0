/*
 * Stand-in for the C/C++ language plug-in's PSI element OCTypeElement.
 */
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.types.OCType;

public interface OCTypeElement extends OCElement {
    OCType getType();
}
