/*
 * Stand-in for the C/C++ language plug-in's PSI helpers.
 */
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

public final class OCElementUtil {
    private OCElementUtil() {
    }

    /** The previous sibling that is not white space or a comment; at the first child, the parent's. */
    public static PsiElement getPrevSiblingOrParentSibling(PsiElement element) {
        for (PsiElement e = element; e != null && !(e instanceof com.intellij.psi.PsiFile); e = e.getParent()) {
            PsiElement prev = e.getPrevSibling();
            while (prev instanceof PsiWhiteSpace || prev instanceof PsiComment) {
                prev = prev.getPrevSibling();
            }
            if (prev != null) {
                return prev;
            }
        }
        return null;
    }
}
