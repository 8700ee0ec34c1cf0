/*
 * Runs once per opened project as an IDE startup activity that may run while indexing is still
 * going on. It swaps two editor actions for replacement versions and, if the user is logged in,
 * starts background repository and chat-page setup. It also stores the project's repository URL
 * under projectGitUrl from a pool thread, where GenerateServiceImpl reads it later. Finally it
 * initializes the behavior and telemetry services.
 */
package com.huawei.snap.code.activity;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.code.action.SwappableAction;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptStartupActivity implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(com.huawei.snap.code.activity.PromptStartupActivity.class);

    @Override
    public void runActivity(@NotNull Project project) {
        overrideEditorActions();
        init(project);
        getProjectUrl(project);
        DevelopBehaviorService.getInstance(project).init();
        CodeHubTelemetryAcceptService.getInstance(project).init();
    }

    /**
     * Each listed action ID is swapped only when SwappableAction has a replacement for it and that
     * replacement reports itself enabled. Otherwise the platform's own action stays in place.
     */
    private static void overrideEditorActions() {
        Stream.of("EditorNextWord", "EditorChooseLookupItemReplace")
                .forEach(actionId -> {
                    SwappableAction swappableAction = SwappableAction.swapFor(actionId);
                    if (swappableAction != null && swappableAction.isEnabled()) {
                        swappableAction.swap();
                        log.debug("override system action:" + actionId);
                    }
                });
    }

    private static void getProjectUrl(Project project) {
        // The URL lookup runs on the app pool so startup does not wait for it. A null result is
        // stored as is, and the generation task then computes the URL itself.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            //获取codehub url
            ProjectExpertState.getInstance(project).setValue("projectGitUrl", CodeHubProcessUtils.getGitUrl(project));
        });
    }

    /**
     * Returns at once when no user is logged in. Otherwise it queues the fork URL check and the
     * chat initial-page request as two separate pool tasks, so the caller does not wait on either.
     */
    public static void init(Project project) {
        if (!LoginService.getInstance().isLogin()) {
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> GitUtils.checkCodehubForkRepoUrl(project));
        AppExecutorUtil.getAppExecutorService().submit(() -> ChatMessageService.getInstance().returnInitPageCases(project, true));
    }
}
