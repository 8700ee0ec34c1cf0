/*
 * Stand-in for the C/C++ language plug-in's PSI class OCSwitchStatementImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCSwitchStatementImpl extends OCElementBase implements OCSwitchStatement {
    public OCSwitchStatementImpl(ASTNode node) {
        super(node);
    }
}
