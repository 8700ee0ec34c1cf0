/*
 * Stand-in for the C/C++ language plug-in's PSI class OCMacroCallArgumentImpl.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.cidr.lang.psi.*;

public class OCMacroCallArgumentImpl extends OCElementBase implements OCMacroCallArgument {
    public OCMacroCallArgumentImpl(ASTNode node) {
        super(node);
    }
}
