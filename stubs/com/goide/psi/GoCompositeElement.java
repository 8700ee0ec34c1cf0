/*
 * Stand-in for the Go language plug-in's PSI element GoCompositeElement.
 */
package com.goide.psi;

import com.intellij.psi.PsiElement;

public interface GoCompositeElement extends PsiElement {
    @Override
    GoFile getContainingFile();
}
