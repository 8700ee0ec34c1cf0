/* Stand-in for the IntelliJ Platform's FileInEditorProcessor (not in the kotlin-compiler jar): reformats the editor's selection or whole file with the core's CodeStyleManager, in a write command. */
package com.intellij.codeInsight.actions;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

public class FileInEditorProcessor {
    private final PsiFile file;

    private final Editor editor;

    private final ReformatCodeRunOptions options;

    public FileInEditorProcessor(PsiFile file, Editor editor, ReformatCodeRunOptions options) {
        this.file = file;
        this.editor = editor;
        this.options = options;
    }

    /**
     * Only reformats; the IDE's also optimizes imports, rearranges or cleans up when the options
     * ask.
     */
    public void processCode() {
        WriteCommandAction.runWriteCommandAction(file.getProject(), () -> {
            PsiDocumentManager.getInstance(file.getProject()).commitDocument(editor.getDocument());
            SelectionModel selection = editor.getSelectionModel();
            CodeStyleManager codeStyle = CodeStyleManager.getInstance(file.getProject());
            if (options.getTextRangeType() == TextRangeType.SELECTED_TEXT && selection.hasSelection()) {
                codeStyle.reformatText(file, selection.getSelectionStart(), selection.getSelectionEnd());
            } else {
                codeStyle.reformatText(file, 0, file.getTextLength());
            }
        });
    }
}
