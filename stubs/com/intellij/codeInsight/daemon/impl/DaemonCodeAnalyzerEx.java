/* Stand-in for the IDE's code analysis: the highlights of a document are the syntax errors of its PSI tree (the host runs no inspections). */
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

public abstract class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
    public static DaemonCodeAnalyzerEx getInstance(Project project) {
        return DaemonCodeAnalyzerImpl.forProject(project);
    }

    /** Hands the highlights in [start, end) of at least minSeverity to the processor until it returns false. */
    public static boolean processHighlights(Document document, Project project, HighlightSeverity minSeverity,
        int startOffset, int endOffset, Processor<? super HighlightInfo> processor) {
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file == null) {
            return true;
        }
        for (PsiErrorElement error : PsiTreeUtil.findChildrenOfType(file, PsiErrorElement.class)) {
            int start = error.getTextRange().getStartOffset();
            HighlightInfo info = new HighlightInfo(HighlightSeverity.ERROR, start,
                Math.max(error.getTextRange().getEndOffset(), start + 1), error.getErrorDescription());
            boolean inRange = start >= startOffset && start < Math.max(endOffset, startOffset + 1);
            boolean severe = minSeverity == null || info.getSeverity().compareTo(minSeverity) >= 0;
            if (inRange && severe && !processor.process(info)) {
                return false;
            }
        }
        return true;
    }
}
