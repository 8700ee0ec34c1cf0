/*
 * Stand-in for the C/C++ language plug-in's PSI class OCExpressionWithReferenceBase.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCExpressionWithReferenceBase extends OCElementBase implements OCExpression {
    public OCExpressionWithReferenceBase(ASTNode node) {
        super(node);
    }
}
