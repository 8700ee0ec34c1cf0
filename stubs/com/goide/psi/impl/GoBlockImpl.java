/*
 * Stand-in for the Go language plug-in's PSI class of a block (a function body).
 */
package com.goide.psi.impl;

import com.goide.psi.GoBlock;
import com.intellij.lang.ASTNode;

public class GoBlockImpl extends GoCompositeElementImpl implements GoBlock {
    public GoBlockImpl(ASTNode node) {
        super(node);
    }
}
