/*
 * Stand-in for the Go language plug-in's PSI element GoParamDefinition: one parameter name.
 */
package com.goide.psi;


public interface GoParamDefinition extends GoNamedElement {
}
