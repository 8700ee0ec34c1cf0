/* Stand-in for the IntelliJ Platform's NavigationUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class NavigationUtil {
    private NavigationUtil() {
    }

    /** Opens the element's file in an editor with the caret at the element. */
    public static boolean openFileWithPsiElement(PsiElement element, boolean searchForOpen, boolean requestFocus) {
        PsiFile file = element.getContainingFile();
        VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }
        OpenFileDescriptor descriptor = new OpenFileDescriptor(element.getProject(), virtualFile,
            element.getTextOffset());
        return FileEditorManager.getInstance(element.getProject()).openTextEditor(descriptor, requestFocus) != null;
    }
}
