/* Stand-in for the IntelliJ Platform's LocalQuickFix (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
    String getFamilyName();

    default String getName() {
        return getFamilyName();
    }

    void applyFix(Project project, ProblemDescriptor descriptor);

    default boolean startInWriteAction() {
        return true;
    }
}
