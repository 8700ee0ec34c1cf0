/* Stand-in for the IDE's code analysis implementation (one per project; see DaemonCodeAnalyzerEx). */
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzerEx {
    private static final Map<Project, DaemonCodeAnalyzerImpl> INSTANCES = new ConcurrentHashMap<>();

    private final Project project;

    private DaemonCodeAnalyzerImpl(Project project) {
        this.project = project;
    }

    /** The project's analyzer (one per project). */
    public static DaemonCodeAnalyzerImpl forProject(Project project) {
        return INSTANCES.computeIfAbsent(project, DaemonCodeAnalyzerImpl::new);
    }

    /** The PSI is reparsed on commit, so a restart only commits the file's document. */
    @Override
    public void restart(PsiFile file) {
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document != null) {
            PsiDocumentManager.getInstance(project).commitDocument(document);
        }
        passRan(project);
    }

    @Override
    public void restart() {
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        passRan(project);
    }

    /** The highlight covering the offset, if any. */
    public HighlightInfo findHighlightByOffset(Document document, int offset, boolean includeFixRange) {
        // includeFixRange is ignored, and the first highlight in start order that covers the
        // offset wins.
        HighlightInfo[] found = new HighlightInfo[1];
        processHighlights(document, project, HighlightSeverity.INFORMATION, 0, document.getTextLength(), info -> {
            if (info.getStartOffset() <= offset && offset <= info.getEndOffset()) {
                found[0] = info;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
