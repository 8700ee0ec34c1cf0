/*
 * Stand-in for the Go language plug-in's PSI element GoMethodDeclaration.
 */
package com.goide.psi;


public interface GoMethodDeclaration extends GoFunctionOrMethodDeclaration {
    GoReceiver getReceiver();
}
