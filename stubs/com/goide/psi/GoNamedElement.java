/*
 * Stand-in for the Go language plug-in's PSI element GoNamedElement.
 */
package com.goide.psi;

import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;

public interface GoNamedElement extends GoCompositeElement, PsiNameIdentifierOwner, NavigatablePsiElement {
}
