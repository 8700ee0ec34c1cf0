/*
 * Stand-in for the Python plug-in's parsed docstring.
 */
package com.jetbrains.python.psi;

public interface StructuredDocString {
    String getSummary();
}
