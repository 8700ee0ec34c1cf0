/*
 * Stand-in for the C/C++ language plug-in's PSI class OCCatchSectionImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCCatchSectionImpl extends OCElementBase implements OCCatchSection {
    public OCCatchSectionImpl(ASTNode node) {
        super(node);
    }
}
