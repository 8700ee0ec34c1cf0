/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCppNamespace.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNamedElement;


public interface OCCppNamespace extends OCSymbolDeclarator, PsiNamedElement {
}
