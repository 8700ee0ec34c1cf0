/*
 * Stand-in for the C/C++ language plug-in's symbol kinds.
 */
package com.jetbrains.cidr.lang.symbols;

public enum OCSymbolKind {
    FUNCTION_DECLARATION, FUNCTION_PREDECLARATION, CONSTRUCTOR, DESTRUCTOR, STRUCT, ENUM, NAMESPACE, STRUCT_FIELD,
    ENUM_CONST, LOCAL_VARIABLE, PARAMETER, MACRO;

    public boolean isFunction() {
        return this == FUNCTION_DECLARATION || this == FUNCTION_PREDECLARATION || isConstructorOrDestructor();
    }

    public boolean isConstructorOrDestructor() {
        return this == CONSTRUCTOR || this == DESTRUCTOR;
    }
}
