/*
 * Stand-in for the Go language plug-in's PSI element GoArrayOrSliceType.
 */
package com.goide.psi;


public interface GoArrayOrSliceType extends GoType {
    GoType getType();
}
