/* Stand-in for the IntelliJ Platform's DaemonCodeAnalyzer (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** The background analysis; the host analyses on request (see DaemonCodeAnalyzerEx), so a restart has nothing to redo. */
public class DaemonCodeAnalyzer {
    private static final DaemonCodeAnalyzer INSTANCE = new DaemonCodeAnalyzer();

    public static DaemonCodeAnalyzer getInstance(Project project) {
        return INSTANCE;
    }

    public void restart(PsiFile file) {
    }
}
