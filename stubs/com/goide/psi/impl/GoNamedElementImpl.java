/*
 * Stand-in for the Go language plug-in's base class of named declarations: the name is the declaration's own
 * identifier; navigating opens the file at it.
 */
package com.goide.psi.impl;

import com.goide.psi.GoNamedElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiElement;

public class GoNamedElementImpl extends GoCompositeElementImpl implements GoNamedElement {
    public GoNamedElementImpl(ASTNode node) {
        super(node);
    }

    @Override
    public PsiElement getNameIdentifier() {
        return firstIdentifier();
    }

    @Override
    public String getName() {
        PsiElement identifier = getNameIdentifier();
        return identifier == null ? null : identifier.getText();
    }

    @Override
    public PsiElement setName(String name) {
        // Renaming always throws here, where the plug-in's named elements replace their name
        // identifier with the new name.
        throw new UnsupportedOperationException("rename is not supported by the Go stand-in");
    }

    @Override
    public int getTextOffset() {
        PsiElement identifier = getNameIdentifier();
        return identifier == null ? super.getTextOffset() : identifier.getTextOffset();
    }

    @Override
    public void navigate(boolean requestFocus) {
        if (getContainingFile().getVirtualFile() != null) {
            FileEditorManager.getInstance(getProject()).openTextEditor(
                new OpenFileDescriptor(getProject(), getContainingFile().getVirtualFile(), getTextOffset()), requestFocus);
        }
    }

    @Override
    public boolean canNavigate() {
        return getContainingFile().getVirtualFile() != null;
    }
}
