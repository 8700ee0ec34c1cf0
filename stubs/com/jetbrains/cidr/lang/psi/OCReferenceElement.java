/*
 * Stand-in for the C/C++ language plug-in's PSI element OCReferenceElement.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.List;

public interface OCReferenceElement extends OCElement, PsiNamedElement, PsiReference {
    List<OCSymbol> resolveToSymbols();

}
