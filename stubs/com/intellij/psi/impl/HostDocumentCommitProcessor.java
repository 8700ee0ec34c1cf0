/*
 * Host stand-in for the IDE's document commit (the core's own commit processor does nothing): a commit reparses the
 * file's tree to the document's text and hands the tree change to the PSI document manager, which marks it committed.
 */
package com.intellij.psi.impl;

import com.intellij.lang.FileASTNode;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.List;

class HostDocumentCommitProcessor implements DocumentCommitProcessor {
    @Override
    public void commitSynchronously(Document document, Project project, PsiFile psiFile) {
        FileASTNode node = psiFile.getNode();
        CharSequence committed = node.getChars();
        DiffLog diff = new BlockSupportImpl().reparseRange(psiFile, node, new TextRange(0, committed.length()),
            document.getImmutableCharSequence(), new EmptyProgressIndicator(), committed);
        BooleanRunnable change = () -> {
            diff.doActualPsiChange(psiFile);
            return true;
        };
        ((PsiDocumentManagerBase) PsiDocumentManager.getInstance(project)).finishCommit(document, List.of(change),
            List.of(), true, "host commit");
    }

    @Override
    public void commitAsynchronously(Project project, PsiDocumentManagerBase documentManager, Document document,
        Object reason, ModalityState modality, FileViewProvider cachedViewProvider) {
        // the host commits synchronously where it changes a document
    }
}
