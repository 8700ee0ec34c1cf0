/*
 * Builds a TextDetail for the current editor selection: the selected text, the whole lines it
 * touches, its position, and a language derived from the file extension.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import javax.annotation.Nullable;

public class SelectUtil {
    @Nullable
    public static TextDetail getSelectedTextDetail(Editor editor) {
        // Only real file editors that are not disposed qualify; every early exit returns null, so
        // callers must check for null.
        if (!EditorUtil.isRealFileEditor(editor) || editor.isDisposed()) {
            return null;
        }

        SelectionModel model = editor.getSelectionModel();

        String selectedText = model.getSelectedText();
        VisualPosition startVisualPosition = model.getSelectionStartPosition();
        VisualPosition endVisualPosition = model.getSelectionEndPosition();

        // A selection that is empty or whitespace-only counts as no selection.
        if (StringUtil.isEmptyOrSpaces(selectedText) || startVisualPosition == null || endVisualPosition == null) {
            return null;
        }

        Document document = editor.getDocument();
        VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);

        // The position needs a file, so a document with no backing VirtualFile yields null.
        if (virtualFile == null) {
            return null;
        }

        int selectionStart = model.getSelectionStart();
        int selectionEnd = model.getSelectionEnd();

        // min and max order the two offsets before they are turned into zero-based line numbers.
        int startLine = document.getLineNumber(Math.min(selectionStart, selectionEnd));
        int endLine = document.getLineNumber(Math.max(selectionStart, selectionEnd));

        String completeText = new TextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine)).substring(document.getText());

        // Lines are logical document lines, but the columns come from the visual start and end
        // positions; the two offsets are the raw selection offsets.
        TextPosition position = new TextPosition(virtualFile, startLine, startVisualPosition.getColumn(), endLine,
                endVisualPosition.getColumn(), selectionStart, selectionEnd);

        String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        return new TextDetail(selectedText, completeText, position, language);
    }

    /**
     * Unlike getSelectedTextDetail, it does not check disposal or file backing, so it can return
     * true where that method returns null.
     */
    public static boolean hasSelectedText(Editor editor) {
        if (!EditorUtil.isRealFileEditor(editor)) {
            return false;
        }

        SelectionModel model = editor.getSelectionModel();
        String selectedText = model.getSelectedText();

        if (StringUtil.isEmptyOrSpaces(selectedText)) {
            return false;
        }

        return true;
    }
}
