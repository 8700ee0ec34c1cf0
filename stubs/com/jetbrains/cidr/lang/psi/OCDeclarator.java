/*
 * Stand-in for the C/C++ language plug-in's PSI element OCDeclarator.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNamedElement;
import com.jetbrains.cidr.lang.types.OCType;

public interface OCDeclarator extends OCSymbolDeclarator, PsiNamedElement {
    OCType getType();

    OCType getResolvedType();

    OCParameterList getParameterList();
}
