/* Stand-in for the IntelliJ Platform's DaemonCodeAnalyzerEx (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiPackageStatement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlights of a file: syntax errors, and in Java files the references that resolve to nothing
 * ("Cannot resolve symbol"; of an import, its first such part), found on the core's Java PSI.
 */
public abstract class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
    public static DaemonCodeAnalyzerEx getInstance(Project project) {
        return DaemonCodeAnalyzerImpl.forProject(project);
    }

    public static boolean processHighlights(Document document, Project project, HighlightSeverity minSeverity,
        int startOffset, int endOffset, Processor<? super HighlightInfo> processor) {
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (file == null) {
            return true;
        }
        // Analyzes anew on each call, where the IDE's reads the highlights its passes stored, so
        // no warnings or inspection results come here.
        for (HighlightInfo info : analyze(file)) {
            if ((minSeverity == null || info.getSeverity().compareTo(minSeverity) >= 0)
                && info.getStartOffset() >= startOffset && info.getEndOffset() <= endOffset
                && !processor.process(info)) {
                return false;
            }
        }
        return true;
    }

    /** Errors of a file: syntax errors and unresolved Java references. */
    public static List<HighlightInfo> analyze(PsiFile file) {
        List<HighlightInfo> infos = new ArrayList<>();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitErrorElement(PsiErrorElement element) {
                int start = element.getTextRange().getStartOffset();
                infos.add(new HighlightInfo(HighlightSeverity.ERROR, start, Math.max(start, element.getTextRange().getEndOffset()),
                    element.getErrorDescription()));
                super.visitErrorElement(element);
            }
        });
        file.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override // reference expressions too: the walking visitor hands each one here once
            public void visitReferenceElement(PsiJavaCodeReferenceElement reference) {
                super.visitReferenceElement(reference);
                check(reference);
            }

            private void check(PsiJavaCodeReferenceElement reference) {
                if (PsiTreeUtil.getParentOfType(reference, PsiPackageStatement.class) != null
                    || reference.getReferenceNameElement() == null) {
                    return;
                }
                // in an import, only the first part that resolves to nothing (its qualifier resolves)
                boolean imported = PsiTreeUtil.getParentOfType(reference, PsiImportStatementBase.class) != null;
                if (unresolved(reference) && !(imported && reference.getQualifier()
                    instanceof PsiJavaCodeReferenceElement qualifier && unresolved(qualifier))) {
                    PsiElement name = reference.getReferenceNameElement();
                    infos.add(new HighlightInfo(HighlightSeverity.ERROR, name.getTextRange().getStartOffset(),
                        name.getTextRange().getEndOffset(), "Cannot resolve symbol '" + name.getText() + "'"));
                }
            }

            private boolean unresolved(PsiJavaCodeReferenceElement reference) {
                return reference.advancedResolve(false).getElement() == null
                    && reference.multiResolve(false).length == 0;
            }
        });
        infos.sort((a, b) -> Integer.compare(a.getStartOffset(), b.getStartOffset()));
        return infos;
    }
}
