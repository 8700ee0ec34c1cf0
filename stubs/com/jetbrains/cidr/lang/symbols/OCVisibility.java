/*
 * Stand-in for the C/C++ language plug-in's member visibility.
 */
package com.jetbrains.cidr.lang.symbols;

public enum OCVisibility {
    PUBLIC, PROTECTED, PRIVATE
}
