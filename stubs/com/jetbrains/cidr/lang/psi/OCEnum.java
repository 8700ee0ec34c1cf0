/*
 * Stand-in for the C/C++ language plug-in's PSI element OCEnum.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNamedElement;

import java.util.List;

public interface OCEnum extends OCSymbolDeclarator, PsiNamedElement {
    List<OCDeclarator> getFields();
}
