/* Stand-in for the IDE's code analysis service. */
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class DaemonCodeAnalyzer {
    public static DaemonCodeAnalyzer getInstance(Project project) {
        return DaemonCodeAnalyzerImpl.forProject(project);
    }

    public abstract void restart(PsiFile file);

    public abstract void restart();
}
