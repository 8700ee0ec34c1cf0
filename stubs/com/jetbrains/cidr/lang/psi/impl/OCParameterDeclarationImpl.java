/*
 * Stand-in for the C/C++ language plug-in's PSI class OCParameterDeclarationImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCParameterDeclarationImpl extends OCElementBase implements OCDeclaration {
    public OCParameterDeclarationImpl(ASTNode node) {
        super(node);
    }
}
