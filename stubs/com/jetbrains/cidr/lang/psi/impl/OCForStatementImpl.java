/*
 * Stand-in for the C/C++ language plug-in's PSI class OCForStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCForStatementImpl extends OCElementBase implements OCForStatement {
    public OCForStatementImpl(ASTNode node) {
        super(node);
    }
}
