/*
 * Stand-in for the Python plug-in's PSI element PyElement.
 */
package com.jetbrains.python.psi;

import com.intellij.psi.PsiElement;

public interface PyElement extends PsiElement {
}
