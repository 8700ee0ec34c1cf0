/*
 * Stand-in for the C/C++ language plug-in's PSI class OCDefinedDirectiveImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCDefinedDirectiveImpl extends OCElementBase implements OCElement {
    public OCDefinedDirectiveImpl(ASTNode node) {
        super(node);
    }
}
