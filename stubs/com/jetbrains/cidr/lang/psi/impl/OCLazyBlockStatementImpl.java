/*
 * Stand-in for the C/C++ language plug-in's PSI class OCLazyBlockStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCLazyBlockStatementImpl extends OCElementBase implements OCBlockStatement {
    public OCLazyBlockStatementImpl(ASTNode node) {
        super(node);
    }
}
