/*
 * Stand-in for the Go language plug-in's PSI element GoSpecType.
 */
package com.goide.psi;


public interface GoSpecType extends GoType {
    GoType getType();
}
