/*
 * Stand-in for the Go language plug-in's PSI element GoParameterDeclaration.
 */
package com.goide.psi;


public interface GoParameterDeclaration extends GoCompositeElement {
    GoType getType();
}
