/* Stand-in for the IDE's editor helpers. */
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;

public final class EditorUtil {
    private EditorUtil() {
    }

    /** An editor of a file (not a console, a preview or a text field). */
    public static boolean isRealFileEditor(Editor editor) {
        return editor != null && FileDocumentManager.getInstance().getFile(editor.getDocument()) != null;
    }

    /** The host's editors don't animate, so the task just runs. */
    public static void runWithAnimationDisabled(Editor editor, Runnable task) {
        task.run();
    }
}
