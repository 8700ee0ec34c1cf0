/*
 * Stand-in for the C/C++ language plug-in's PSI class OCEagerBlockStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCEagerBlockStatementImpl extends OCElementBase implements OCBlockStatement {
    public OCEagerBlockStatementImpl(ASTNode node) {
        super(node);
    }
}
