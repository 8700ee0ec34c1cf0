/*
 * Stand-in for the C/C++ language plug-in's PSI class OCCppUsingStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCCppUsingStatementImpl extends OCElementBase implements OCCppUsingStatement {
    public OCCppUsingStatementImpl(ASTNode node) {
        super(node);
    }
}
