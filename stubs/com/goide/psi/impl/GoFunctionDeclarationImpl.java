/*
 * Stand-in for the Go language plug-in's PSI class of a function declaration (also the base of methods here).
 */
package com.goide.psi.impl;

import com.goide.psi.GoBlock;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoSignature;
import com.intellij.lang.ASTNode;

public class GoFunctionDeclarationImpl extends GoNamedElementImpl implements GoFunctionDeclaration {
    public GoFunctionDeclarationImpl(ASTNode node) {
        super(node);
    }

    @Override
    public GoBlock getBlock() {
        return child(GoBlock.class);
    }

    @Override
    public GoSignature getSignature() {
        return child(GoSignature.class);
    }
}
