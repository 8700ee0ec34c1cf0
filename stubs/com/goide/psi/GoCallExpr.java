/*
 * Stand-in for the Go language plug-in's PSI element GoCallExpr.
 */
package com.goide.psi;


public interface GoCallExpr extends GoExpression {
    GoExpression getExpression();
}
