/*
 * Stand-in for the Python plug-in's PSI element PyImportElement.
 */
package com.jetbrains.python.psi;


public interface PyImportElement extends PyElement {
}
