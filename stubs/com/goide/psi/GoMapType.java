/*
 * Stand-in for the Go language plug-in's PSI element GoMapType.
 */
package com.goide.psi;


public interface GoMapType extends GoType {
    GoType getKeyType();

    GoType getValueType();
}
