/*
 * Stand-in for the C/C++ language plug-in's PSI class OCIfStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCIfStatementImpl extends OCElementBase implements OCIfStatement {
    public OCIfStatementImpl(ASTNode node) {
        super(node);
    }
}
