/* Stand-in for the IntelliJ Platform's EditorUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

public final class EditorUtil {
    private EditorUtil() {
    }

    /** Whether the editor shows a file on disk (not a console, a diff side or a text field). */
    public static boolean isRealFileEditor(Editor editor) {
        if (editor == null) {
            return false;
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        return file != null && file.isInLocalFileSystem();
    }
}
