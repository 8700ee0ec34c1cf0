/*
 * Stand-in for the C/C++ language plug-in's PSI element OCFunctionDeclaration.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiNameIdentifierOwner;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.util.OCElementsRange;

public interface OCFunctionDeclaration extends OCDeclaration, OCSymbolDeclarator, PsiNameIdentifierOwner {
    OCDeclarator getDeclarator();

    OCParameterList getParameterList();

    OCTypeElement getReturnTypeElement();

    OCType getReturnType();

    /** The text before the body: return type, name, parameters and qualifiers. */
    OCElementsRange getHeaderRange();

    String getSymbolName();

    @Override
    OCFunctionSymbol getSymbol();
}
