/*
 * Runs for each opened project, even during indexing because it is DumbAware, to set up the
 * toolkit platform API and react to login changes. runActivity builds the API and its login
 * manager, publishes the API through ToolkitPlatformApiServer, and then loginManager subscribes to
 * the login stream on the UI thread. Each login event moves to the application thread pool. There
 * the user's identity is resolved and stored, and configuration, agent, context, privacy, index
 * and environment refreshes are started. A logout event resets the login flag and broadcasts
 * LOGOUT.
 */
package com.huawei.snap.chat.toolkit;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.EnvCheckMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.code.toolwindow.ToolWindowLoginUtils;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.impl.BaseToolkitPlatformApi;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolKitPlatformListener implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(ToolKitPlatformListener.class);

    /**
     * Both fields are overwritten on every runActivity call. loginManager reads
     * toolkitLoginManager, so it must run after the assignment.
     */
    private ToolkitPlatformApi toolkitPlatformApi;

    private ToolkitLoginManager toolkitLoginManager;

    public ToolKitPlatformListener() {
        log.info("ToolKitPlatformListener init");
    }

    @Override
    public void runActivity(@NotNull Project project) {
        try {
            // 获取一个 ToolkitPlatformApi 实例
            toolkitPlatformApi = new BaseToolkitPlatformApi("");

            // 获取用户登录管理器
            toolkitLoginManager = toolkitPlatformApi.getLoginManager();

            // This runs before loginManager subscribes, so the API is already published when the
            // first login event is handled.
            ToolkitPlatformApiServer.getInstance().setToolkitPlatformApi(toolkitPlatformApi);
            loginManager(project);
        } catch (Exception e) {
            // If this is reached, loginManager has not run, and this project gets no login
            // subscription.
            log.error("toolkitPlatformApi init error: " + e.getMessage());
        }
    }

    /**
     * Calls the current-user endpoint synchronously, with empty headers and query parameters, and
     * parses the body with fastjson. An absent response or any exception yields an empty
     * JSONObject, which handleUserInfo treats like missing fields.
     */
    private static JSONObject getCurrentUserInfo() {
        try {
            Map<String, String> header = new HashMap<>();
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                .syncGet(TsBotServiceUtil.getSnapCurrentUserUrl(), header, new LinkedHashMap<>());
            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                JSONObject responseJson = JSONObject.parseObject(response.getBodyAsString());
                log.debug("getCurrentUserInfo response: {}", responseJson);
                return responseJson;
            } else {
                return new JSONObject();
            }
        } catch (Exception e) {
            log.error("getCurrentUserInfo response failed: {}", e.getMessage());
            return new JSONObject();
        }
    }

    private void loginManager(Project project) {
        try {
            // The subscription is created later on the UI thread. Exceptions thrown inside that
            // deferred code are not caught by this try block, which covers only the scheduling.
            ApplicationManager.getApplication().invokeLater(() -> {
                toolkitLoginManager.getLoginInfos().subscribe(rawInfo -> {
                    LoginInfo userInfo = rawInfo;
                    // Null events are ignored rather than treated as a logout.
                    if (userInfo == null) {
                        return;
                    }
                    if (userInfo.isLogin()) {
                        log.info("[Login] User {} log in.", userInfo.getUserName());
                        // 登录成功后获取用户信息
                        AppExecutorUtil.getAppExecutorService().submit(() -> {
                            // The task can start after the project has been closed, and in that
                            // case nothing is refreshed.
                            if (project.isDisposed()) {
                                return;
                            }
                            // handleUserInfo finishes, including its LOGIN broadcast, before any
                            // of the refreshes below start.
                            handleUserInfo(userInfo);
                            // 拉取聊天对应配置、agent工程配置
                            ToolWindowLoginUtils.refreshKernelConfig(project);
                            // refreshAgentConfig, refreshAgentsDetailSync and getContextUsage each
                            // submit another pooled task and return at once. Their work can
                            // therefore overlap with the steps that follow.
                            refreshAgentConfig();
                            ToolKitPlatformListener.refreshAgentsDetailSync(project);
                            getContextUsage();
                            PrivacyService.getInstance().getPrivate();
                            if (PluginInfoUtils.isCodebaseSupport()) {
                                CodeBaseIndexManager.getInstance(project).executeCodeBasePushIndex();
                            }
                            EnvCheckMessageUtil.triggerAutoEnvCheckIfNeeded(project);
                        });
                    } else {
                        log.info("[Login] User log out.");
                        // Logout only resets the login flag and broadcasts LOGOUT. The stored user
                        // name and id are left unchanged.
                        LoginService.getInstance().setLogin(userInfo.isLogin());
                        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.LOGOUT);
                    }
                });
            });
        } catch (Exception e) {
            log.error("toolkitPlatformApi init error: ", e);
        }
    }

    /**
     * Submits refreshAgentsDetail to the application pool and returns without waiting for it.
     */
    private static void refreshAgentsDetailSync(Project project) {
        // 拉取聊天对应配置、agent工程配置
        AppExecutorUtil.getAppExecutorService().submit(() -> refreshAgentsDetail(project));
    }

    /**
     * Uses the name and id from the current-user endpoint only when both user_name and user_id are
     * non-blank. For example, a response with user_name set but user_id empty keeps both values
     * from the LoginInfo event, so name and id always come from the same source.
     */
    private void handleUserInfo(LoginInfo userInfo) {
        JSONObject currentUserInfo = getCurrentUserInfo();
        String name = userInfo.getUserName();
        String id = userInfo.getId();
        if (currentUserInfo != null && StringUtils.isNotBlank(currentUserInfo.getString("user_name"))
            && StringUtils.isNotBlank(currentUserInfo.getString("user_id"))) {
            name = currentUserInfo.getString("user_name");
            id = currentUserInfo.getString("user_id");
        }
        LoginService.getInstance().setUserName(name);
        LoginService.getInstance().setUserId(id);
        // The same name and id are also copied into the toolkit login service's token info, when
        // one exists.
        TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        if (tokenInfo != null) {
            tokenInfo.setUserId(id);
            tokenInfo.setUserName(name);
        }
        LoginService.getInstance().setLogin(userInfo.isLogin());
        LoginService.getInstance().setDomainId(userInfo.getDomainId());
        // LOGIN is broadcast last, after the name, id, login flag and domain id are all stored.
        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.LOGIN);
    }

    private void getContextUsage() {
        // The project comes from ProjectUtils at call time, not from the project of the login
        // event. It is resolved on the calling thread before the task is submitted.
        Project project = ProjectUtils.getCurrentProject();
        AppExecutorUtil.getAppExecutorService().submit(() -> ChatMessageService.getInstance().getContextUsage(project));
    }

    private void refreshAgentConfig() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The length limit is set up only when the policy bundle data is present.
            PolicyCenterService.initPolicyBundleData().ifPresent(PluginConfigService::initLengthLimit);
        });
    }

    /**
     * 拉取agent工程配置
     *
     * @param curProject curProject
     */
    private static void refreshAgentsDetail(@NotNull Project curProject) {
        // Both refreshes pass the negation of isFirstInstallation, so on a first installation both
        // receive false.
        PromptGPTsUtil
            .refreshGPTs(curProject, !PromptGPTsPersistentState.getInstance().isFirstInstallation,
                false);
        PromptGPTsUtil.refreshAgentDetailInfo(curProject,
            !PromptGPTsPersistentState.getInstance().isFirstInstallation,
            "InLineChat", "InLineChat", false);

        // 遍历所有已打开的项目
        Arrays.stream(ProjectManager.getInstance().getOpenProjects())
            .forEach(project -> ChatMessageUtil.returnAgentInfo(project, "InLineChat", true));
    }

}
