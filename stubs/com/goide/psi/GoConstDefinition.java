/*
 * Stand-in for the Go language plug-in's PSI element GoConstDefinition.
 */
package com.goide.psi;


public interface GoConstDefinition extends GoNamedElement {
}
