/*
 * Stand-in for the Go language plug-in's PSI element GoReceiver.
 */
package com.goide.psi;


public interface GoReceiver extends GoNamedElement {
    GoType getType();
}
