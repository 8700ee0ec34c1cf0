/*
 * Stand-in for the IDE's ReferencesSearch: instead of a word index, every PSI file of the scope is parsed and the
 * references of its elements that resolve to the target are collected.
 */
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CollectionQuery;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ReferencesSearch {
    private ReferencesSearch() {
    }

    public static SearchQuery<PsiReference> search(PsiElement element) {
        return search(element, GlobalSearchScope.allScope(element.getProject()));
    }

    public static SearchQuery<PsiReference> search(PsiElement element, SearchScope scope) {
        Project project = element.getProject();
        String name = element instanceof com.intellij.psi.PsiNamedElement
            ? ((com.intellij.psi.PsiNamedElement) element).getName() : null;
        List<PsiReference> found = new ArrayList<>();
        ProjectFileIndex.getInstance(project).iterateContent(file -> {
            // A scope that is not a GlobalSearchScope, such as a LocalSearchScope, skips every
            // file, so the search finds nothing, where the platform searches the local scope's
            // elements.
            if (file.isDirectory() || !(scope instanceof GlobalSearchScope) || !((GlobalSearchScope) scope).contains(file)) {
                return true;
            }
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            if (psiFile == null || name != null && !psiFile.getText().contains(name)) {
                return true;
            }
            for (PsiElement candidate : PsiTreeUtil.findChildrenOfType(psiFile, PsiElement.class)) {
                for (PsiReference reference : candidate.getReferences()) {
                    if (reference.isReferenceTo(element)) {
                        found.add(reference);
                    }
                }
            }
            return true;
        });
        return new SearchQuery<>(found);
    }

    /** The found results, with the mapping and filtering steps the platform's Query offers. */
    public static final class SearchQuery<T> extends CollectionQuery<T> {
        SearchQuery(Collection<T> results) {
            super(results);
        }

        /**
         * Mapping and filtering run at once over the list already collected, while the platform's
         * Query applies them lazily as results are processed.
         */
        public <R> SearchQuery<R> mapping(Function<? super T, ? extends R> mapper) {
            return new SearchQuery<>(findAll().stream().map(mapper).collect(Collectors.toList()));
        }

        @Override
        public SearchQuery<T> filtering(Predicate<? super T> predicate) {
            return new SearchQuery<>(findAll().stream().filter(predicate).collect(Collectors.toList()));
        }
    }
}
