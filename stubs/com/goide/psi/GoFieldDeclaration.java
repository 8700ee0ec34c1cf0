/*
 * Stand-in for the Go language plug-in's PSI element GoFieldDeclaration.
 */
package com.goide.psi;


public interface GoFieldDeclaration extends GoCompositeElement {
    GoType getType();
}
