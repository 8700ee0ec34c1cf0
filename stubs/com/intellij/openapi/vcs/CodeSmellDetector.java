/* Stand-in for the IntelliJ Platform's CodeSmellDetector (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs;

import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

/** Runs the host's analysis (DaemonCodeAnalyzerEx) on files and reports what it finds. */
public class CodeSmellDetector {
    private final Project project;

    private CodeSmellDetector(Project project) {
        this.project = project;
    }

    /**
     * A new detector is made on each call, where the platform keeps one per project.
     */
    public static CodeSmellDetector getInstance(Project project) {
        return new CodeSmellDetector(project);
    }

    public List<CodeSmellInfo> findCodeSmells(List<? extends VirtualFile> files) {
        List<CodeSmellInfo> smells = new ArrayList<>();
        for (VirtualFile file : files) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (psiFile == null || document == null) {
                continue;
            }
            // Analysis runs here on the calling thread, with no progress dialog and no cancelling.
            for (HighlightInfo info : DaemonCodeAnalyzerEx.analyze(psiFile)) {
                smells.add(new CodeSmellInfo(document, info.getDescription(),
                    new TextRange(info.getStartOffset(), info.getEndOffset()), info.getSeverity()));
            }
        }
        return smells;
    }
}
