/*
 * Stand-in for the C/C++ language plug-in's PSI element OCElement.
 */
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;

public interface OCElement extends PsiElement {
    /** The element's text; macros are not expanded here, so it is the text as written. */
    default String getTextWithMacros() {
        return getText();
    }

    default OCFile getContainingOCFile() {
        return getContainingFile() instanceof OCFile ? (OCFile) getContainingFile() : null;
    }
}
