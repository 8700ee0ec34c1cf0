/* Stand-in for the IntelliJ Platform's ClassInheritorsSearch (not in the kotlin-compiler jar): all inheritors, found by repeating DirectClassInheritorsSearch down the hierarchy. */
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.util.CollectionQuery;
import com.intellij.util.Query;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ClassInheritorsSearch {
    private ClassInheritorsSearch() {
    }

    /** The classes that extend or implement the class, directly or through others. */
    public static Query<PsiClass> search(PsiClass aClass) {
        Set<PsiClass> inheritors = new LinkedHashSet<>();
        Deque<PsiClass> pending = new ArrayDeque<>();
        pending.add(aClass);
        while (!pending.isEmpty()) {
            // Searches now, unlike the platform's query, which searches only when iterated.
            for (PsiClass inheritor : DirectClassInheritorsSearch.search(pending.poll()).findAll()) {
                if (inheritors.add(inheritor)) {
                    pending.add(inheritor);
                }
            }
        }
        return new CollectionQuery<>(inheritors);
    }
}
