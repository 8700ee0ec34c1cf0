/*
 * Stand-in for the Go language plug-in's PSI element GoMethodSpec.
 */
package com.goide.psi;


public interface GoMethodSpec extends GoNamedElement {
    GoSignature getSignature();
}
