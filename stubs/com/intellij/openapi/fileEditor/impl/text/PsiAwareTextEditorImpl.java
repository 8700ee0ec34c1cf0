/* Stand-in for the IntelliJ Platform's PsiAwareTextEditorImpl (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiAwareTextEditorImpl extends UserDataHolderBase implements TextEditor {
    private final VirtualFile file;

    private final Editor editor;

    public PsiAwareTextEditorImpl(VirtualFile file, Editor editor) {
        this.file = file;
        this.editor = editor;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }
}
