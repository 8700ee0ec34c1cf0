/*
 * Stand-in for the C/C++ language plug-in's PSI element OCCallExpression.
 */
package com.jetbrains.cidr.lang.psi;

import java.util.List;

public interface OCCallExpression extends OCExpression {
    OCExpression getFunctionReferenceExpression();

    List<OCExpression> getArguments();
}
