/*
 * A chat service contract looked up from the IntelliJ application service container, so one
 * instance serves all open projects and nearly every method takes the Project explicitly. Only
 * createSessions, stopAnswer, stopAnswerWithSessionId and generateAnswer are abstract. Every other
 * method has a default that does nothing, returns a fixed value or forwards to an overload, so an
 * implementation overrides only what it supports.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.code.ui.settings.tree.LanguageCheckTree;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 获取聊天答案 服务/
 */
public interface ChatMessageService {
    /**
     * Resolves the implementation registered for this interface at application level, which means
     * the same instance is returned whatever project is active.
     */
    static @NotNull ChatMessageService getInstance() {
        return ApplicationManager.getApplication().getService(ChatMessageService.class);
    }

    /**
     * 创建会话
     *
     * @param project  项目
     * @param question 问题
     * @param isInline 是否内联行
     * @return 响应请求ID
     * @throws IOException   抛出IOException
     * @throws ChatException 抛出ChatException异常
     */
    String createSessions(@NotNull Project project, @NotNull String question, boolean isInline)
            throws IOException, ChatException;

    /**
     * 停止应答
     *
     * @param project project
     */
    void stopAnswer(@NotNull Project project, boolean isInline);

    /**
     * 停止应答
     *
     * @param project   project
     * @param sessionId 会话ID
     */
    void stopAnswerWithSessionId(@NotNull Project project, boolean isInline, String sessionId);

    /**
     * Abstract, so each implementation must supply it; the annotations require a non-null project,
     * question type, path and session map, while questionStr, body and traceId carry no such
     * guarantee.
     */
    void generateAnswer(@NotNull Project project, @NotNull String questionType,
                        @NotNull String pathUncompiledByteFile, String questionStr,
                        @NotNull Map<String, Object> inputSessionAnswer,
                        QuestionBodyData body, boolean isInline, String traceId);

    /**
     * The default returns true, so adding a question is never blocked unless an implementation
     * overrides this check.
     */
    default boolean checkBeforeAddQuestion(@NotNull Project project) {
        return true;
    }

    /**
     * Both deleteQueueStatus overloads are independent no-ops; overriding one leaves the other
     * doing nothing.
     */
    default void deleteQueueStatus(Project project, String sessionId) {
    }

    default void deleteQueueStatus(Project project) {
    }

    /**
     * The default never runs onComplete, so a caller waiting on that callback only sees it fire
     * from an implementation that overrides this method.
     */
    default void startPolling(@NotNull Project project, @NotNull String modelId, String sessionId,
                              Runnable onComplete, boolean inline) {
    }

    /**
     * Same as startPolling: by default onComplete is never invoked and nothing is submitted.
     */
    default void startPollingWithSubmit(@NotNull Project project, String sessionId, Runnable onComplete
            , boolean inline) {
    }

    default void stopPolling(@NotNull Project project) {
    }

    default void stopPolling(@NotNull Project project, String sessionId) {
    }

    /**
     * Ignores isManualStop and forwards to the two-argument overload, so overriding only that
     * overload also covers this one.
     */
    default void stopPolling(@NotNull Project project, String sessionId, boolean isManualStop) {
        this.stopPolling(project, sessionId);
    }

    default void showLoginDialog(@NotNull Project project) {
    }

    default void jumpToDisClaimer() {
    }

    default void getUserInfo(@NotNull Project project, String messageValue) {
    }

    default void getContextUsage(@NotNull Project project) {
    }

    default void getWidgetListInfo(@NotNull Project project) {
    }

    /**
     * Returns false by default, so a caller treats the widget answer as not stopped.
     */
    default boolean stopWidgetAnswer(@NotNull Project project) {
        return false;
    }

    default void modelRequest(@NotNull Project project, String messageValue) {
    }

    default void sendDotRequestForWidgets(@NotNull Project project, String messageValue) {
    }

    /**
     * None of the three dotChatRequest overloads delegates to another; each default is a separate
     * no-op, so an implementation must override every variant it wants to handle.
     */
    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo
            , boolean dotRender) {
    }

    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo
            , boolean dotRender, boolean isInline) {
    }

    default void dotChatRequest(@NotNull Project project, RequestDottingInfoBuilder requestDottingInfo) {
    }

    default void getKnowledgeRepoList(@NotNull Project project, String messageValue, boolean inline) {
    }

    default void getAssetList(@NotNull Project project, String messageValue, boolean inline) {
    }

    default void jumpToBrowserForSite(@NotNull Project project, String path) {
    }

    default void sendSseRequest(@NotNull Project project, String value) {
    }

    default void loginWithoutToolkit(@NotNull Project project, String messageValue) {
    }

    default void cancelLogin(@NotNull Project project) {
    }

    default void sendLoginInfo(@NotNull Project project) {
    }

    default void setDefaultLocale(@NotNull Project project) {
    }

    default void checkUserProject(@NotNull Project project) {
    }

    default void createUserDefaultProject(@NotNull Project project) {
    }

    default void openFileDialogToUpload(@NotNull Project project, String value) {
    }

    default void sendEnvMessage(@NotNull Project project) {
    }

    default void checkGeneralControlStatus(PolicyBundleResponse response, Project project) {
    }

    /**
     * Returns null by default, so callers must null-check before reading the status code or body
     * from the Pair.
     */
    default Pair<Integer, String> getUserAgents(Map<String, String> agentHeader,
                                                Integer page, Integer limit) {
        return null;
    }

    /**
     * Like getUserAgents, the default yields null rather than an empty Pair.
     */
    default Pair<Integer, String> getAgentDetails(Map<String, String> agentHeader,
                                                  String agentId) {
        return null;
    }

    default void executeCodeBasePushIndex(Project project, boolean isCurrentProject) {
    }

    default void codeBaseState(Project project, String messageValue) {
    }

    default void localIndexAutoUpdate(Project project, String messageValue) {
    }

    default void localStartIndex(Project project) {
    }

    default void localPauseIndex(Project project) {
    }

    default void localRestartIndex(Project project) {
    }

    default void localDeleteIndex(Project project) {
    }

    default void localReindexing(Project project) {
    }

    default void localSyncUpdateIndex(Project project) {
    }

    default void checkRemoteVectorStoreStatus(Project project, String messageValue) {
    }

    default void editIgnoreIndexFile(Project project) {
    }

    default void viewLocalEmbeddedFile(Project project) {
    }

    default void networkDiagnostics(Project project) {
    }

    default void remoteBranchListRefresh(Project project) {
    }

    default void remoteCodebaseRetry(Project project) {
    }

    default void returnInitPageCases(@NotNull Project project, boolean needRefresh) {
    }

    default void updateBundleConfig(PolicyBundleResponse bundleResponse) {
    }

    /**
     * Ignores its argument and returns a new empty mutable map on each call, so callers can add
     * entries without affecting later calls.
     */
    default Map<String, LanguageInfo> getLanauageMap(LanguageCheckTree instance) {
        return new HashMap<String, LanguageInfo>();
    }

    default void updateCodebaseCodeHubAuth(Project project, String messageValue) {
    }

    default void getWeLinkConfigIntegration(@NotNull Project project, JSONObject jsonObjectMessage) {
    }

    default void updateWeLinkConfigIntegration(@NotNull Project project, JSONObject jsonObjectMessage) {
    }

    default void setDeviceInfos() {
    }

    default void initLocalIndex(@NotNull Project project) {
    }

    default void updateCodegraphStatus(Project project, String messageValue) {
    }

    default void triggerManualIndex(Project project, String messageValue) {
    }

    default void showTrialTip(Project project, String packageType) {
    }

    default void getMemberRoles(Project project) {
    }

    default void getCreditPackageInfo(Project project, JSONObject body) {
    }

    /**
     * Returns a new empty JSON object rather than null, so callers can read keys directly and get
     * null values back.
     */
    default JSONObject getPackageInfo(Project project) {
        return new JSONObject();
    }

    default void setCreditDismissToday(Project project) {
    }

    default void getCreditDismissToday(Project project) {
    }
}
