/*
 * Stand-in for the C/C++ language plug-in's PSI class OCConditionImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCConditionImpl extends OCElementBase implements OCCondition {
    public OCConditionImpl(ASTNode node) {
        super(node);
    }
}
