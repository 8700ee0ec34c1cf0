/* Stand-in for the IntelliJ Platform's PsiReferenceProcessor (not in the kotlin-compiler jar): handed each found reference; false stops the search. */
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;

@FunctionalInterface
public interface PsiReferenceProcessor {
    boolean execute(PsiReference element);
}
