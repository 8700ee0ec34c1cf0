/*
 * Reacts to login-state changes for a project. Each LoginInfo pushed by the login service is first
 * handled on the event thread. A pooled thread then fetches the current user over HTTP, and the
 * event thread stores the user name, id and domain id in both login services and in the token
 * info. On login only, it also refreshes kernel config, device info and the session record, checks
 * repository isolation and fetches the privacy agreement, mostly on side threads. OpenTelemetry is
 * recreated after every event. getToolWindow looks up the plugin tool window by id and returns
 * null for a disposed project.
 */
package com.huawei.snap.code.toolwindow;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.service.ApiService;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolWindowLoginUtils {
    private static final Logger log = LoggerFactory.getLogger(ToolWindowLoginUtils.class);

    /**
     * login status listener
     */
    public static void loginListener(@NotNull Project project) {
        try {
            // The whole chain below runs once per emitted LoginInfo; an exception thrown while
            // subscribing is only logged by the catch at the end.
            LoginService.getInstance().getLoginInfos().subscribe((LoginInfo loginInfo) -> {
                UiUtils.invokeOnEdt(() -> {
                    // The callback runs later than the emission, so the project may already be
                    // closed; such events are dropped.
                    if (project.isDisposed()) {
                        return;
                    }
                    // The timing started here is logged at the end, so the reported cost includes
                    // the wait for the HTTP call on the pooled thread.
                    long startTime = System.currentTimeMillis();
                    log.info("[loginListener] edt callback start, thread: {}", Thread.currentThread().getName());

                    // Use thread pool to get userInfo
                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        // Runs off the event thread because getCurrentUserInfo performs a blocking
                        // GET.
                        JSONObject currentUserInfo = getCurrentUserInfo();
                        // Return to main thread to update UI
                        ApplicationManager.getApplication().invokeLater(() -> {
                            // Checked again because the network call can outlast the project.
                            if (project.isDisposed()) {
                                return;
                            }
                            String name = loginInfo.getUserName();
                            String id = loginInfo.getId();
                            // 确保使用 current-user 接口返回的 user name
                            if (currentUserInfo != null && StringUtils.isNotBlank(currentUserInfo.getString("user_name"))
                                    && StringUtils.isNotBlank(currentUserInfo.getString("user_id"))) {
                                // The server values replace the LoginInfo values only when both
                                // are non-blank. For example, a name with a blank id keeps both
                                // name and id from LoginInfo.
                                name = currentUserInfo.getString("user_name");
                                id = currentUserInfo.getString("user_id");
                            }
                            //用来存诉代码生成接口的userName
                            LoginService.getInstance().setUserName(name);
                            //设置用户id
                            LoginService.getInstance().setUserId(id);
                            // The token info is kept in step with the values just stored; it is
                            // skipped when no token exists yet.
                            TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
                            if (tokenInfo != null) {
                                tokenInfo.setUserId(id);
                                tokenInfo.setUserName(name);
                            }
                            // 更新 domainId
                            LoginService.getInstance().setDomainId(loginInfo.getDomainId());

                            // 处理登录状态变化
                            LoginStatusChangedHandler.handleLoginStatusChanged(loginInfo.isLogin() ? PluginStatus.LOGIN : PluginStatus.LOGOUT);
                            // On logout, only the status change above and the telemetry refresh
                            // below take effect.
                            if (loginInfo.isLogin()) {
                                // 内核配置
                                refreshKernelConfig(project);

                                //获取设备id
                                ChatMessageService.getInstance().setDeviceInfos();
                                //获取session
                                ApiService.getInstance().sendSessionManageRecored();

                                CodeHubProcessUtils.checkRepositoryIsIsolated(project);

                                // 获取隐私协议
                                AppExecutorUtil.getAppExecutorService().submit(() -> {
                                    // Runs on its own pooled task so the privacy fetch never
                                    // blocks the event thread.
                                    PrivacyService.getInstance().getPrivate();
                                });
                            }
                            refreshOpenTelemetry();
                            long endTime = System.currentTimeMillis();
                            log.info("[loginListener] edt callback end, thread: {}, cost: {}ms", Thread.currentThread().getName(), endTime - startTime);
                        });
                    });
                });
            });
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            log.error(e.getMessage());
        }
    }


    /**
     * 获取当前用户信息
     *
     * @return JSONObject
     */
    private static JSONObject getCurrentUserInfo() {
        try {
            // build http parameters and header
            Map<String, String> header = new HashMap<>();
            // Sends a GET with empty headers and query parameters to the current-user URL.
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(TsBotServiceUtil.getSnapCurrentUserUrl(),
                    header, new LinkedHashMap<>());
            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                // parseObject can yield null for an empty body, and the caller checks for null
                // before reading fields.
                JSONObject responseJson = JSONObject.parseObject(response.getBodyAsString());
                log.debug("getCurrentUserInfo response: {}", responseJson);
                return responseJson;
            }
            // An empty object rather than null, so the caller falls back to the LoginInfo values.
            return new JSONObject();
        } catch (Exception e) {
            log.error("getCurrentUserInfo response failed: {}", e.getMessage());
            return new JSONObject();
        }
    }

    public static void refreshKernelConfig(@NotNull Project curProject) {
        // 在后台线程刷新 token 和语言配置
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (curProject.isDisposed()) {
                return;
            }
            // Disposal is checked inside the task because it may start after the project has
            // closed.
            CodeAgentKernelService.getInstance(curProject).refreshTokenAndLanguage("");
        });

    }

    /**
     * Recreates the opentelemetry config on a pooled thread.
     */
    private static void refreshOpenTelemetry() {
        // The cast selects the Runnable overload of submit, so any return value of the method is
        // ignored.
        AppExecutorUtil.getAppExecutorService().submit((Runnable) OtlpUtil::reCreateOpenTelemetry);

    }

    @Nullable
    public static ToolWindow getToolWindow(@NotNull Project project) {
        if (project.isDisposed()) {
            return null;
        }
        ToolWindowManager instance = ToolWindowManager.getInstance(project);
        // Null is returned both here and for a disposed project, so callers must handle null.
        if (instance == null) {
            return null;
        }
        return instance.getToolWindow("huawei.codespiritToolWindow");
    }
}
