/*
 * Stand-in for the Go language plug-in's PSI element GoFunctionOrMethodDeclaration.
 */
package com.goide.psi;


public interface GoFunctionOrMethodDeclaration extends GoNamedElement {
    GoBlock getBlock();

    GoSignature getSignature();
}
