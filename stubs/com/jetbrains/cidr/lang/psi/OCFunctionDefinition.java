/*
 * Stand-in for the C/C++ language plug-in's PSI element OCFunctionDefinition.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCFunctionDefinition extends OCFunctionDeclaration {
    OCBlockStatement getBody();
}
