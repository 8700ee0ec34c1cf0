/*
 * Makes the IDE reload a file from disk so its in-memory PSI matches the disk contents.
 * syncFileCore then schedules a refresh of the version-control changes view. Both steps log
 * timings through DTLogUtils.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.ApplicationUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ChangesViewManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

/**
 * 文件同步工具
 *
 */
public class DTSyncUtils {

    /**
     * 将磁盘上的文件同步到内存
     *
     * @param project 项目
     * @param file 文件
     */
    public static void syncFileToMemory(Project project, VirtualFile file) {
        DTLogUtils.printTimeLog("enter syncFileToMemory");
        // Inside one write action, the whole local file system is refreshed synchronously (false
        // means not asynchronous). Binary files then stop before any PSI work, and text files
        // whose PSI is found and valid are reloaded from disk.
        ApplicationUtil.runWriteAction(() -> {
            LocalFileSystem.getInstance().refresh(false);
            if (file.getFileType().isBinary()) {
                return;
            }
            PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
            if (psiFile != null && psiFile.isValid()) {
                PsiManager.getInstance(project).reloadFromDisk(psiFile);
            }
        });
        DTLogUtils.printTimeLog("exit syncFileToMemory");
    }

    /**
     * 同步文件并刷新变更视图
     *
     * @param project 项目
     * @param file 文件
     */
    public static void syncFileCore(Project project, VirtualFile file) {
        syncFileToMemory(project, file);
        // Scheduled after the reload so the changes view picks up the synced content.
        ChangesViewManager.getInstance(project).scheduleRefresh();
    }
}
