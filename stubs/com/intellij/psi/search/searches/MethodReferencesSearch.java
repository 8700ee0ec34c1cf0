/* Stand-in for the IntelliJ Platform's MethodReferencesSearch (not in the kotlin-compiler jar): the references to a method, found by ReferencesSearch's walk over the project's files. */
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public final class MethodReferencesSearch {
    private MethodReferencesSearch() {
    }

    public static Query<PsiReference> search(PsiMethod method) {
        return ReferencesSearch.search(method);
    }
}
