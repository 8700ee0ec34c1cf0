/* Stand-in for the IntelliJ Platform's PsiLocation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiLocation<E extends PsiElement> {
    private final E element;

    public PsiLocation(E element) {
        this.element = element;
    }

    public E getPsiElement() {
        return element;
    }

    public Project getProject() {
        return element.getProject();
    }

    public PsiFile getContainingFile() {
        return element.getContainingFile();
    }
}
