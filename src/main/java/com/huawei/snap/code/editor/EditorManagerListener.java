/*
 * Reacts to the IDE switching the selected file editor: on the UI thread only, it takes the editor
 * being left and, if that is a text editor, sends a selection-change dotting request for it and
 * then has CodePromptEditorManager dispose its inlays. Any exception is logged rather than
 * rethrown.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditorManagerListener implements FileEditorManagerListener {

    private static final Logger log = LoggerFactory.getLogger(EditorManagerListener.class);

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        try {
            // 判断当前是否在UI线程
            if (!ApplicationManager.getApplication().isDispatchThread()) {
                return;
            }
            // The old editor is used rather than the new one, so the work targets the editor
            // losing selection; a null old editor fails the instanceof test and is skipped.
            FileEditor fileEditor = event.getOldEditor();
            if (fileEditor instanceof TextEditor) {
                Editor editor = ((TextEditor) fileEditor).getEditor();
                CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.CHANGE_SLECTION.getSceneInfo());
                CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            }
        } catch (Exception e) {
            log.error("listen selection changed error: ", e);
        }
    }
}
