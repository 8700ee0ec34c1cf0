/* Stand-in for the IntelliJ Platform's EditorModificationUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public final class EditorModificationUtil {
    private EditorModificationUtil() {
    }

    /** Replaces the selection (if any) by the text at the caret and puts the caret after it; returns the new offset. */
    public static int insertStringAtCaret(Editor editor, String text) {
        SelectionModel selection = editor.getSelectionModel();
        int offset = editor.getCaretModel().getOffset();
        int end = offset;
        if (selection.hasSelection()) {
            offset = selection.getSelectionStart();
            end = selection.getSelectionEnd();
            selection.removeSelection();
        }
        editor.getDocument().replaceString(offset, end, text);
        editor.getCaretModel().moveToOffset(offset + text.length());
        return offset + text.length();
    }
}
