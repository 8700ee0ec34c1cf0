/*
 * Resolves PSI structure at an editor's caret: parsePsiFile maps an editor to its PSI file through
 * the project's PsiDocumentManager, and parsePsiElement builds on it to find the nearest enclosing
 * element of a requested type, which the class and method shortcuts use. getEditor goes the other
 * way, from a PSI file to the first text editor open on it. Missing editors, projects, files and
 * matching elements come back as an empty Optional.
 */
package com.huawei.utcore.common.utils;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

public class EditorUtil {
    public static Optional<PsiClass> parsePsiClass(Editor editor) {
        return parsePsiElement(editor, PsiClass.class);
    }

    public static Optional<PsiMethod> parsePsiMethod(Editor editor) {
        return parsePsiElement(editor, PsiMethod.class);
    }

    public static <T extends PsiElement> Optional<T> parsePsiElement(Editor editor, Class<T> clazz) {
        return parsePsiFile(editor).map(psiFile -> {
            // This overload of getParentOfType is strict, so it starts from the parent of the leaf
            // at the caret; a null leaf or no matching ancestor gives null, which map turns into
            // an empty Optional.
            PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
            return PsiTreeUtil.getParentOfType(element, clazz);
        });
    }

    public static Optional<PsiFile> parsePsiFile(Editor editor) {
        if (editor == null) {
            return Optional.empty();
        }
        // Without a project no PsiDocumentManager can be obtained, so the lookup stops here.
        if (editor.getProject() == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        return Optional.ofNullable(psiFile);
    }

    public static Optional<Editor> getEditor(PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        FileEditor[] editors = FileEditorManager.getInstance(psiFile.getProject()).getEditors(virtualFile);
        if (editors.length < 1) {
            return Optional.empty();
        }
        // Only the first open editor is checked; if it is not a PsiAwareTextEditorImpl the result
        // is empty even when a later editor would be a text editor.
        FileEditor fileEditor = editors[0];
        if (fileEditor instanceof PsiAwareTextEditorImpl) {
            PsiAwareTextEditorImpl textEditor = (PsiAwareTextEditorImpl) fileEditor;
            Editor editor = textEditor.getEditor();
            return Optional.of(editor);
        }
        return Optional.empty();
    }
}
