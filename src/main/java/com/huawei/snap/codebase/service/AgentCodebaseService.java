/*
 * Project-level entry point the agent uses for codebase indexing. start must run first for a code
 * agent: it lazily creates a FileChangeManager, and every other method delegates to it.
 * buildCodebase and clearCodebase act only when no index task is running, and their return value
 * says whether they acted.
 */
package com.huawei.snap.codebase.service;

import com.huawei.snap.chat.agent.AgentUtil;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCodebaseService {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseService.class);
    private final Project project;
    private FileChangeManager fileChangeManager = null;

    public AgentCodebaseService(@NotNull Project project) {
        this.project = project;
    }

    public static AgentCodebaseService getInstance(@NotNull Project project) {
        return project.getService(AgentCodebaseService.class);
    }

    // 代码智能体启动时触发索引
    public void start(String agentId) {
        if (!AgentUtil.isCodeAgent(agentId)) {
            return;
        }
        // The manager is created once per service, so later start calls reuse it and its scheduled
        // task.
        if (fileChangeManager == null) {
            this.fileChangeManager = new FileChangeManager(this.project);
        }
    }

    public void rebuild() {
        this.fileChangeManager.rebuild();
    }

    // 先尝试开启索引，若任务暂未运行，执行rebuild操作
    public boolean buildCodebase() {
        boolean isNotRunning = this.fileChangeManager.isNotRunning();
        if (isNotRunning) {
            this.rebuild();
        }
        return isNotRunning;
    }

    public boolean clearCodebase() {
        boolean isNotRunning = this.fileChangeManager.isNotRunning();
        if (isNotRunning) {
            // Passes deleteAll as true to both the vector store and the file-info table.
            this.fileChangeManager.deleteChunks(List.of(""), true);
        }
        return isNotRunning;
    }

}
