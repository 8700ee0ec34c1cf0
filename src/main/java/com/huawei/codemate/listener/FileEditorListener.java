/*
 * Refreshes the per-project context cache whenever the active editor tab changes or a file is
 * opened. Both handlers queue the same resolveDocument call through DumbService, so it runs inside
 * a read action only once indexing has finished. Each one skips the call if the project was
 * disposed while it waited.
 */
package com.huawei.codemate.listener;

import com.huawei.codemate.codecore.preprocessing.xlcache.XlContextCacheService;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileEditorListener implements FileEditorManagerListener {
    private static final Logger log = LoggerFactory.getLogger(FileEditorListener.class);

    /**
     * Editor current active change, eg: tab.
     *
     * @param event event
     */
    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        Project project = event.getManager().getProject();
        DumbService.getInstance(project).runReadActionInSmartMode(() -> {
            // The callback can run well after the event, once indexing ends; by then the project
            // may be closed, so this check keeps it from reaching services of a disposed project.
            if (project.isDisposed()) {
                return;
            }
            XlContextCacheService.getInstance(project).resolveDocument();
        });
    }

    /**
     * File opened in editor, triggered when editor area file changed.
     *
     * @param source source
     * @param file   file
     */
    @Override
    public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        Project project = source.getProject();
        Document document = FileDocumentManager.getInstance().getDocument(file);
        // Files with no text document, such as binary files, are ignored and no refresh is queued
        // for them.
        if (document == null) {
            return;
        }
        DumbService.getInstance(project).runReadActionInSmartMode(() -> {
            if (project.isDisposed()) {
                return;
            }
            XlContextCacheService.getInstance(project).resolveDocument();
        });
    }
}
