/*
 * Stand-in for the Go language plug-in's PSI element GoTypeSpec.
 */
package com.goide.psi;


public interface GoTypeSpec extends GoNamedElement {
    GoSpecType getSpecType();
}
