/*
 * Stand-in for the Go language plug-in's PSI element GoResult.
 */
package com.goide.psi;


public interface GoResult extends GoCompositeElement {
    GoType getType();
}
