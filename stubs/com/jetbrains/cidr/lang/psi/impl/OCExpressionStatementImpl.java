/*
 * Stand-in for the C/C++ language plug-in's PSI class OCExpressionStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCExpressionStatementImpl extends OCElementBase implements OCExpressionStatement {
    public OCExpressionStatementImpl(ASTNode node) {
        super(node);
    }
}
