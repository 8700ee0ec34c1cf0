/*
 * Stand-in for the Go language plug-in's PSI element GoBlock.
 */
package com.goide.psi;


public interface GoBlock extends GoCompositeElement {
}
