/*
 * Stand-in for the Go language plug-in's base PSI class: every node of the tree built by the stand-in parser
 * (GoParser) is one of its subclasses.
 */
package com.goide.psi.impl;

import com.goide.psi.GoCompositeElement;
import com.goide.psi.GoFile;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public class GoCompositeElementImpl extends ASTWrapperPsiElement implements GoCompositeElement {
    public GoCompositeElementImpl(ASTNode node) {
        super(node);
    }

    @Override
    public GoFile getContainingFile() {
        return (GoFile) super.getContainingFile();
    }

    protected <T extends PsiElement> T child(Class<T> type) {
        return PsiTreeUtil.getChildOfType(this, type);
    }

    protected <T extends PsiElement> List<T> children(Class<T> type) {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, type);
    }

    /** The first identifier token among the node's own children. */
    protected PsiElement firstIdentifier() {
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == com.goide.parser.GoTokenTypes.IDENTIFIER) {
                return child.getPsi();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Impl", "");
    }
}
