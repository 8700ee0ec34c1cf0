/*
 * File-level node of the problem tree that carries the PsiFile and renders as its name, so
 * setPsiFile must run before the tree paints the node.
 */
package com.huawei.codeelf.common.statusbar.actions.ui;

import com.intellij.psi.PsiFile;

import java.io.Serial;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 文件树节点
 */
public class MyClassTreeNode extends DefaultMutableTreeNode {
    @Serial
    private static final long serialVersionUID = 3325804145898599738L;

    private PsiFile psiFile;

    public PsiFile getPsiFile() {
        return psiFile;
    }

    public void setPsiFile(PsiFile psiFile) {
        this.psiFile = psiFile;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if no file was set.
        return psiFile.getName();
    }
}
