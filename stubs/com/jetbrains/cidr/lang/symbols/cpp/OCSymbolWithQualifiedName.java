/*
 * Stand-in for the C/C++ language plug-in's symbol with a qualified name (a member of a class or namespace).
 */
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCVisibility;

public interface OCSymbolWithQualifiedName extends OCSymbol {
    OCVisibility getVisibility();

    /** The enclosing class's symbol, null at file or namespace level. */
    OCSymbolWithQualifiedName getParent();
}
