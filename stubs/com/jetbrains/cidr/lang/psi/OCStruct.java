/*
 * Stand-in for the C/C++ language plug-in's PSI element OCStruct.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import java.util.List;

public interface OCStruct extends OCSymbolDeclarator, PsiNamedElement {
    /** The member declarations (fields, function declarations and definitions, nested types). */
    List<PsiElement> getMembers();

    List<OCFunctionDeclaration> getConstructors();

    @Override
    OCStructSymbol getSymbol();
}
