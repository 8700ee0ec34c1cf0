/*
 * Stand-in for the C/C++ language plug-in's PSI element OCReferenceExpression.
 */
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.List;


public interface OCReferenceExpression extends OCExpression {
    OCReferenceElement getReferenceElement();

    /** The symbol the name resolves to, null when it resolves to nothing declared. */
    default OCSymbol resolveToSymbol() {
        OCReferenceElement element = getReferenceElement();
        List<OCSymbol> symbols = element == null ? List.of() : element.resolveToSymbols();
        return symbols.isEmpty() ? null : symbols.get(0);
    }
}
