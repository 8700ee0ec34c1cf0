/*
 * Stand-in for the C/C++ language plug-in's range of sibling elements.
 */
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;

public class OCElementsRange {
    private final PsiElement first;

    private final PsiElement last;

    public OCElementsRange(PsiElement first, PsiElement last) {
        this.first = first;
        this.last = last;
    }

    public PsiElement getFirst() {
        return first;
    }

    public PsiElement getLast() {
        return last;
    }

    /** The text from the first element's start to the last element's end. */
    public String getText() {
        String text = first.getContainingFile().getText();
        return text.substring(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());
    }
}
