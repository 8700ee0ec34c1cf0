/*
 * Stand-in for the IDE's CodeStyleManagerImpl (the CodeStyleManager project service). The core has no formatter, so
 * reformatting leaves the text as it is and indents are empty, except line indents of C/C++ files, which the C/C++
 * stand-in's formatter adjusts; the host stand-in registers it for the project.
 */
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.Indent;
import com.intellij.util.ThrowableRunnable;

import java.util.Collection;

public class CodeStyleManagerImpl extends CodeStyleManager {
    private final Project project;

    public CodeStyleManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public PsiElement reformat(PsiElement element) {
        return element;
    }

    @Override
    public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset) {
        return element;
    }

    @Override
    public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset, boolean whiteSpacesOnly) {
        return element;
    }

    @Override
    public void reformatText(PsiFile file, int startOffset, int endOffset) {
    }

    @Override
    public void reformatText(PsiFile file, Collection<? extends TextRange> ranges) {
    }

    @Override
    public void adjustLineIndent(PsiFile file, TextRange rangeToAdjust) {
        // the C/C++ plug-in's formatter (stand-in in stubs/com/jetbrains/cidr)
        if (file.getLanguage() == com.jetbrains.cidr.lang.OCLanguage.getInstance()) {
            com.jetbrains.cidr.lang.formatting.OCLineIndenter.adjustLineIndent(file, rangeToAdjust);
        }
    }

    @Override
    public int adjustLineIndent(PsiFile file, int offset) {
        // The offset comes back as given because no indent is changed, while the platform returns
        // the offset after the new indent.
        return offset;
    }

    @Override
    public int adjustLineIndent(Document document, int offset) {
        return offset;
    }

    @Override
    public boolean isLineToBeIndented(PsiFile file, int offset) {
        // False for every offset, so no line is ever reported as needing an indent.
        return false;
    }

    @Override
    public String getLineIndent(PsiFile file, int offset) {
        return "";
    }

    @Override
    public String getLineIndent(Document document, int offset) {
        return "";
    }

    @Override
    public Indent getIndent(String text, FileType fileType) {
        // Null here and in zeroIndent, where the platform returns an Indent object.
        return null;
    }

    @Override
    public String fillIndent(Indent indent, FileType fileType) {
        return "";
    }

    @Override
    public Indent zeroIndent() {
        return null;
    }

    @Override
    public void reformatNewlyAddedElement(ASTNode block, ASTNode addedElement) {
    }

    @Override
    public boolean isSequentialProcessingAllowed() {
        return false;
    }

    @Override
    public void performActionWithFormatterDisabled(Runnable runnable) {
        // The runnable just runs, since there is no formatter to switch off.
        runnable.run();
    }

    @Override
    public <T extends Throwable> void performActionWithFormatterDisabled(ThrowableRunnable<T> runnable) throws T {
        runnable.run();
    }

    @Override
    public <T> T performActionWithFormatterDisabled(Computable<T> computable) {
        return computable.compute();
    }
}
