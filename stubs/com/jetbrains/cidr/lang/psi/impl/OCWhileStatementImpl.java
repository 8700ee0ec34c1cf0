/*
 * Stand-in for the C/C++ language plug-in's PSI class OCWhileStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCWhileStatementImpl extends OCElementBase implements OCWhileStatement {
    public OCWhileStatementImpl(ASTNode node) {
        super(node);
    }
}
