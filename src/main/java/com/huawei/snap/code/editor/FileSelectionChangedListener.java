/*
 * When the active file changes on the UI thread, reports a selection-change dotting event for the
 * editor being left, disposes its inlays, and shows the newly selected file's extension in the
 * login status widget. Any exception is logged and swallowed so the listener cannot disrupt the
 * editor switch.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前激活的文件切换
 */
public class FileSelectionChangedListener implements FileEditorManagerListener {
    private static final Logger log = LoggerFactory.getLogger(FileSelectionChangedListener.class);

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        try {
            // Events delivered off the UI thread are ignored.
            if (!ApplicationManager.getApplication().isDispatchThread()) {
                return;
            }
            FileEditor fileEditor = event.getOldEditor();
            if (!(fileEditor instanceof TextEditor)) {
                return;
            }
            Editor editor = ((TextEditor) fileEditor).getEditor();
            if (editor.getProject() == null) {
                return;
            }
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.CHANGE_SLECTION.getSceneInfo());
            // Removes the inlays left in the previous editor once the event has been reported.
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);

            VirtualFile file = event.getNewFile();
            // Files without an extension leave the widget status unchanged.
            if (file == null || file.getExtension() == null) {
                return;
            }
            LoginStatusChangedHandler.getWidget(editor.getProject())
                    .ifPresent(widget -> widget.setStatus(file.getExtension()));
        } catch (Exception e) {
            log.error("listen selection changed error: ", e);
        }
    }
}
