/*
 * Stand-in for the C/C++ language plug-in's PSI class OCCaseStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCCaseStatementImpl extends OCElementBase implements OCCaseStatement {
    public OCCaseStatementImpl(ASTNode node) {
        super(node);
    }
}
