/* Stand-in for the IntelliJ Platform's RenameDialog (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/** Renames without asking: the plug-in gives the new name. */
public class RenameDialog {
    private final Project project;

    private final PsiElement element;

    public RenameDialog(Project project, PsiElement psiElement, PsiElement nameSuggestionContext, Editor editor) {
        this.project = project;
        this.element = psiElement;
    }

    public RenameProcessor createRenameProcessorEx(String newName) {
        return new RenameProcessor(project, element, newName, false, false);
    }
}
