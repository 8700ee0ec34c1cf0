/*
 * Stand-in for the IDE's ImplementationSearcher: the implementations of a named declaration are the named elements of
 * the project with the same name that are of another kind (e.g. a method declared for an interface's method spec).
 */
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

public class ImplementationSearcher {
    public PsiElement[] searchImplementations(PsiElement element, Editor editor, boolean includeSelf,
        boolean checkBases) {
        if (!(element instanceof PsiNamedElement) || ((PsiNamedElement) element).getName() == null) {
            return PsiElement.EMPTY_ARRAY;
        }
        String name = ((PsiNamedElement) element).getName();
        Project project = element.getProject();
        List<PsiElement> found = new ArrayList<>();
        if (includeSelf) {
            found.add(element);
        }
        ProjectFileIndex.getInstance(project).iterateContent(file -> {
            PsiFile psiFile = file.isDirectory() ? null : PsiManager.getInstance(project).findFile(file);
            if (psiFile == null || psiFile.getLanguage() != element.getLanguage() || !psiFile.getText().contains(name)) {
                return true;
            }
            for (PsiNamedElement candidate : PsiTreeUtil.findChildrenOfType(psiFile, PsiNamedElement.class)) {
                if (name.equals(candidate.getName()) && !candidate.getClass().equals(element.getClass())) {
                    found.add(candidate);
                }
            }
            return true;
        });
        return found.toArray(PsiElement.EMPTY_ARRAY);
    }
}
