/*
 * Leaf node for one problem that renders as the problem's message. It computes a 1-based line
 * number once, at construction, from the problem's start offset in the file's document.
 */
package com.huawei.codeelf.common.statusbar.actions.ui;

import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.Serial;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 问题树节点
 */
public class ProblemTreeNode extends DefaultMutableTreeNode {
    @Serial
    private static final long serialVersionUID = 4140624717140080135L;
    private ProblemsWrapper problemsWrapper;
    private int line;

    public ProblemTreeNode(ProblemsWrapper problemsWrapper) {
        this.problemsWrapper = problemsWrapper;
        // If the file has no virtual file or no loaded document, line stays 0, which therefore
        // means unknown.
        final VirtualFile virtualFile = problemsWrapper.getPsiFile().getVirtualFile();
        if (virtualFile == null) {
            return;
        }

        final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        if (document == null) {
            return;
        }

        final int startOffset = problemsWrapper.getTextRange().getStartOffset();
        // offsetToLineNumber is zero-based, hence the +1: an offset inside the third line gives 2
        // + 1 = 3. Later edits do not update the value until the node is rebuilt.
        line = StringUtil.offsetToLineNumber(document.getCharsSequence(), startOffset) + 1;
    }

    public int getLine() {
        return line;
    }

    public ProblemsWrapper getProblemsWrapper() {
        return problemsWrapper;
    }

    @Override
    public String toString() {
        return problemsWrapper.getMessage();
    }
}
