/* Stand-in for the IDE's "open this PSI element in an editor". */
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class EditorHelper {
    private EditorHelper() {
    }

    public static Editor openInEditor(PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file == null || file.getVirtualFile() == null) {
            return null;
        }
        int offset = element instanceof PsiFile ? 0 : element.getTextOffset();
        return FileEditorManager.getInstance(element.getProject())
            .openTextEditor(new OpenFileDescriptor(element.getProject(), file.getVirtualFile(), offset), true);
    }
}
