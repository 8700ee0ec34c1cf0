/*
 * Stand-in for the Go language plug-in's PSI element GoExpression.
 */
package com.goide.psi;


public interface GoExpression extends GoCompositeElement {
}
