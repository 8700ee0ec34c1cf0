/*
 * Tears down per-project plugin state when IntelliJ closes a project. It sends a plugin.deactivate
 * telemetry event, removes the project's init flag from persistent settings, and cancels the
 * behaviour and telemetry services. It also disposes the code base index, stops chat polling,
 * clears the project's queue status and stops the index progress timer.
 */
package com.huawei.snap.code.listener;

import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptProjectManagerListener implements ProjectManagerListener {

    private static final Logger log = LoggerFactory.getLogger(PromptProjectManagerListener.class);

    @Override
    public void projectClosing(@NotNull Project project) {
        // The deactivation event is sent first, before any service for the project is cancelled.
        OtlpService.instance(project).handle("plugin.deactivate", new OtlpContext(), project);
        removeProjectInitFlag(project);
        DevelopBehaviorService.getInstance(project).cancel();
        CodeHubTelemetryAcceptService.getInstance(project).cancel();
        CodeBaseIndexManager.getInstance(project).disposeWhileProjectClosing();
        // ChatMessageService is fetched without a project, so the project is passed explicitly to
        // stop only its polling.
        ChatMessageService.getInstance().stopPolling(project);
        ChatMessageService.getInstance().deleteQueueStatus(project);
        CodeAgentKernelService.getInstance(project).stopIndexProgressTimer();
    }

    /**
     * The init-flag map is keyed by the project's base path.
     */
    private void removeProjectInitFlag(@NotNull Project project) {
        // Exceptions are logged and swallowed, so the teardown steps after this call in
        // projectClosing still run.
        try {
            CodeElfPersistentState.getInstance().getProjectInitFlag().remove(project.getBasePath());
        } catch (Exception e) {
            log.error("removeProjectInitFlag error", e);
        }
    }

}
