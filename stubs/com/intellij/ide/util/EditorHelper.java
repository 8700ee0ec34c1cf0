/* Stand-in for the IntelliJ Platform's EditorHelper (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class EditorHelper {
    /** Opens the element's file in an editor with the caret at the element. */
    public static Editor openInEditor(PsiElement element) {
        PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
        if (file == null || file.getVirtualFile() == null) {
            return null;
        }
        FileEditorManager manager = FileEditorManager.getInstance(element.getProject());
        if (manager == null) {
            return null;
        }
        int offset = element instanceof PsiFile ? 0 : element.getTextOffset();
        return manager.openTextEditor(new OpenFileDescriptor(element.getProject(), file.getVirtualFile(), offset), true);
    }
}
