/*
 * Deletes the plugin's per-project temporary directory, .idea/codemate under the project base
 * path, when a project is closing and before its state is saved. The lookup and the delete run
 * inside an application write action, which the platform requires for changing virtual files.
 */
package com.huawei.codeelf.common.listener;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen the project close operation and perform the corresponding operation
 */
public class ProjectStateListener implements ProjectManagerListener {
    private static final Logger log = LoggerFactory.getLogger(ProjectStateListener.class);

    /**
     * Starts with the platform separator so it can be appended straight to the base path; on Unix
     * a base of /work/app gives /work/app/.idea/codemate.
     */
    public static final String TEMP_PATH = File.separator + ".idea" + File.separator + "codemate";

    /**
     * Execute before the closing project is saved
     * 1. Delete the temporary directory used by the plugin
     */
    @Override
    public void projectClosingBeforeSave(@NotNull Project project) {
        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
                // findFileByPath returns null when the directory does not exist, so a project that
                // never created it skips the delete.
                VirtualFile parentDir = localFileSystem.findFileByPath(project.getBasePath() + TEMP_PATH);
                if (parentDir != null) {
                    parentDir.delete(project);
                }
            } catch (Exception ex) {
                // Failures are only logged, so closing the project goes on.
                log.error("[projectClosingBeforeSave] delete error");
            }
        });
    }
}
