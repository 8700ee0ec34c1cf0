/* Stand-in for the IntelliJ Platform's InlineMethodProcessor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.inline;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;

/** The IDE's Inline Method refactoring, which the host does not have: running it fails, and callers keep the call. */
public class InlineMethodProcessor {
    private final PsiMethod method;

    public InlineMethodProcessor(Project project, PsiMethod method, PsiReference reference, Editor editor,
        boolean isInlineThisOnly, boolean searchInComments, boolean searchForTextOccurrences,
        boolean isDeleteTheDeclaration) {
        this.method = method;
    }

    public void run() {
        throw new UnsupportedOperationException("Inline Method is not available here: " + method.getName());
    }
}
