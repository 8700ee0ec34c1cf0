/* Stand-in for the IntelliJ Platform's ProblemDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

/**
 * A concrete class keeping the four values as given, whereas the platform's ProblemDescriptor is
 * an interface with no public constructor.
 */
public class ProblemDescriptor {
    private final PsiElement psiElement;

    private final String descriptionTemplate;

    private final ProblemHighlightType highlightType;

    private final LocalQuickFix[] fixes;

    public ProblemDescriptor(PsiElement psiElement, String descriptionTemplate, ProblemHighlightType highlightType,
        LocalQuickFix... fixes) {
        this.psiElement = psiElement;
        this.descriptionTemplate = descriptionTemplate;
        this.highlightType = highlightType;
        this.fixes = fixes;
    }

    public PsiElement getPsiElement() {
        return psiElement;
    }

    public String getDescriptionTemplate() {
        return descriptionTemplate;
    }

    public ProblemHighlightType getHighlightType() {
        return highlightType;
    }

    public LocalQuickFix[] getFixes() {
        return fixes;
    }
}
