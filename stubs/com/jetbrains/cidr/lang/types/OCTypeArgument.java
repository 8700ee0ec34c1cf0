/*
 * Stand-in for the C/C++ language plug-in's template argument.
 */
package com.jetbrains.cidr.lang.types;

public interface OCTypeArgument {
}
