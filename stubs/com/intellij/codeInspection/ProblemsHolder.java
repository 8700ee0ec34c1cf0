/* Stand-in for the IntelliJ Platform's ProblemsHolder (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

/** Collects the problems an inspection finds in a file. */
public class ProblemsHolder {
    private final PsiFile file;

    private final List<ProblemDescriptor> results = new ArrayList<>();

    public ProblemsHolder(PsiFile file) {
        this.file = file;
    }

    public PsiFile getFile() {
        return file;
    }

    public void registerProblem(PsiElement element, String descriptionTemplate, ProblemHighlightType highlightType,
        LocalQuickFix... fixes) {
        results.add(new ProblemDescriptor(element, descriptionTemplate, highlightType, fixes));
    }

    public List<ProblemDescriptor> getResults() {
        return results;
    }
}
