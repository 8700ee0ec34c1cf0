/*
 * Stand-in for the C/C++ language plug-in's PSI element OCSymbolDeclarator.
 */
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

public interface OCSymbolDeclarator extends OCElement {
    OCSymbol getSymbol();
}
