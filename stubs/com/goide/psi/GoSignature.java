/*
 * Stand-in for the Go language plug-in's PSI element GoSignature.
 */
package com.goide.psi;


public interface GoSignature extends GoCompositeElement {
    GoParameters getParameters();

    GoResult getResult();
}
