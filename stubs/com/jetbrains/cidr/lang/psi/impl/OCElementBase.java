/*
 * Stand-in for the C/C++ language plug-in's base PSI class: every node of the tree built by the stand-in parser
 * (OCParser) is one of its subclasses. Names are read from the node's own tokens; references resolve by name
 * (OCResolver).
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCElement;

import java.util.ArrayList;
import java.util.List;

public class OCElementBase extends ASTWrapperPsiElement implements OCElement {
    public OCElementBase(ASTNode node) {
        super(node);
    }

    /** The last identifier token among the node's own children (not inside child nodes). */
    protected PsiElement lastIdentifier() {
        PsiElement found = null;
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == OCTokenTypes.IDENTIFIER || child.getElementType() == OCTokenTypes.KEYWORD
                && child.getText().equals("operator")) {
                found = child.getPsi();
            }
        }
        return found;
    }

    protected <T extends PsiElement> T child(Class<T> type) {
        return PsiTreeUtil.getChildOfType(this, type);
    }

    protected <T extends PsiElement> List<T> children(Class<T> type) {
        return new ArrayList<>(PsiTreeUtil.getChildrenOfTypeAsList(this, type));
    }

    /** The name read from the node, null when it has none. */
    public String getName() {
        PsiElement identifier = lastIdentifier();
        return identifier == null ? null : identifier.getText();
    }

    public PsiElement setName(String name) {
        throw new UnsupportedOperationException("rename is not supported by the C/C++ stand-in");
    }

    public PsiElement getNameIdentifier() {
        return lastIdentifier();
    }

    /** A reference by name for the nodes that name something declared elsewhere. */
    @Override
    public PsiReference getReference() {
        return null;
    }

    @Override
    public PsiReference[] getReferences() {
        PsiReference reference = getReference();
        return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[] {reference};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().replace("Impl", "");
    }
}
