/*
 * Stand-in for the Python plug-in's PSI element PyImportStatementBase (an import or from-import statement).
 */
package com.jetbrains.python.psi;


public interface PyImportStatementBase extends PyElement {
}
