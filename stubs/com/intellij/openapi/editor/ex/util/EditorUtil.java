/* Stand-in for the IDE's editor helpers. */
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Disposer;

public final class EditorUtil {
    private EditorUtil() {
    }

    /** An editor of a file (not a console, a preview or a text field). */
    public static boolean isRealFileEditor(Editor editor) {
        return editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null;
    }

    /** The host's editors live as long as their project, so the disposable goes with the project. */
    public static void disposeWithEditor(Editor editor, Disposable disposable) {
        // Without a project nothing is registered, so this call never leads to the disposable
        // being disposed.
        if (editor.getProject() != null) {
            Disposer.register(editor.getProject(), disposable);
        }
    }

    /** The end offset of the visual line (the host's editors neither fold nor wrap: the document line). */
    public static int getVisualLineEndOffset(Editor editor, int line) {
        Document document = editor.getDocument();
        return document.getLineCount() == 0 ? 0
            : document.getLineEndOffset(Math.max(0, Math.min(line, document.getLineCount() - 1)));
    }

    /** The last column of the visual line (the host's editors neither fold nor wrap: the document line's length). */
    public static int getLastVisualLineColumnNumber(Editor editor, int line) {
        Document document = editor.getDocument();
        if (document.getLineCount() == 0) {
            return 0;
        }
        int lastLine = Math.max(0, Math.min(line, document.getLineCount() - 1));
        return document.getLineEndOffset(lastLine) - document.getLineStartOffset(lastLine);
    }

    /** The host's editors don't animate, so the task just runs. */
    public static void runWithAnimationDisabled(Editor editor, Runnable task) {
        task.run();
    }
}
