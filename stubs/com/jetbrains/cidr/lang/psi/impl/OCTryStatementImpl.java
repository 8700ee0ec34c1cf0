/*
 * Stand-in for the C/C++ language plug-in's PSI class OCTryStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCTryStatementImpl extends OCElementBase implements OCTryStatement {
    public OCTryStatementImpl(ASTNode node) {
        super(node);
    }
}
