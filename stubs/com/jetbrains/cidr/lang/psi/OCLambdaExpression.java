/*
 * Stand-in for the C/C++ language plug-in's PSI element OCLambdaExpression.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCLambdaExpression extends OCExpression {
    OCParameterList getParameterList();

    OCBlockStatement getBody();
}
