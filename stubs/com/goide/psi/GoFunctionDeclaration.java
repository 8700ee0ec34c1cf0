/*
 * Stand-in for the Go language plug-in's PSI element GoFunctionDeclaration.
 */
package com.goide.psi;


public interface GoFunctionDeclaration extends GoFunctionOrMethodDeclaration {
}
