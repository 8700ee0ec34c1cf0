/*
 * Stand-in for the C/C++ language plug-in's declarator symbol (variables, fields, parameters, functions).
 */
package com.jetbrains.cidr.lang.symbols.cpp;

import com.jetbrains.cidr.lang.types.OCType;

public interface OCDeclaratorSymbol extends OCSymbolWithQualifiedName {
    OCType getType();
}
