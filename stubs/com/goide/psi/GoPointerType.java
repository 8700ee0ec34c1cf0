/*
 * Stand-in for the Go language plug-in's PSI element GoPointerType.
 */
package com.goide.psi;


public interface GoPointerType extends GoType {
    GoType getType();
}
