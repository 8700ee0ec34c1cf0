/*
 * Holds two privacy flags in static fields, refreshes them from the privacy endpoint and changes
 * one when the user's choice is posted. The single instance is created when the class initializes,
 * so first use of any static member also starts the scheduler. The constructor runs getPrivate
 * inside an IntelliJ background task one minute after creation and every 30 minutes after that. On
 * the international site both flags are forced to false without a request. postPrivacy posts the
 * mode and, on a 204 reply, sets the collect flag to the opposite of that mode.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.util.ConfigUtils;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivacyService {
    private static final Logger log = LoggerFactory.getLogger(PrivacyService.class);
    private static final PrivacyService INSTANCE = new PrivacyService();

    /**
     * Both flags stay false until a fetch succeeds. Every failure path in getPrivate leaves them
     * unchanged, apart from the international-site branch.
     */
    private static boolean privacyShowSwitch = false;

    private static boolean privacyCollectData = false;

    private static final int POOL_SIZE = 2;

    private static final int PRIVACY_MINUTES = 30;

    private PrivacyService() {
        // The scheduled job only queues a non-cancellable background task with no project. The
        // actual HTTP call runs inside that task.
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        // 定时更新隐私信息
        renewScheduler.scheduleAtFixedRate(
                () -> ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.RENEW_SESSION, false, null) {
                    @Override
                    public void run(@NotNull ProgressIndicator progressIndicator) {
                        log.info("Start to get privacy information.");
                        // PrivacyService.this is the instance under construction, the singleton
                        // held in INSTANCE.
                        PrivacyService.this.getPrivate();
                    }
                }),
                1, PRIVACY_MINUTES, TimeUnit.MINUTES);
    }

    public static PrivacyService getInstance() {
        return INSTANCE;
    }

    /**
     * The flags are changed only after a present response, a 200 status and a blank error_msg.
     */
    public void getPrivate() {
        boolean isInternational = ConfigUtils.isInternational();
        if (isInternational) {
            privacyShowSwitch = false;
            privacyCollectData = false;
            log.info("The current site is the International Station, " +
                "privacyShowSwitch is {}, privacyCollectData is {}", privacyShowSwitch, privacyCollectData);
            return;
        }
        String url = TsBotServiceUtil.getPrivacyUrl();
        if (StringUtils.isBlank(url)) {
            log.error("getPrivate failed, the url is blank.");
            return;
        }

        try {
            Optional<HttpResponse> opResponse = LoginService.getInstance().syncGet(url,
                TsBotServiceUtil.getHeaders(), new LinkedHashMap<>());
            if (opResponse.isEmpty()) {
                log.error("getPrivate failed");
                return;
            }

            HttpResponse response = opResponse.get();
            Integer statusCode = response.getStatusCode();
            // The status Integer is unboxed for this comparison.
            if (statusCode != 200) {
                log.error("getPrivate failed, status code is {}", statusCode);
                return;
            }

            String responseBody = response.getBodyAsString();
            JSONObject respObj = JSON.parseObject(responseBody);
            String errorMessage = respObj.getString("error_msg");
            if (StringUtils.isNotBlank(errorMessage)) {
                log.error("getPrivate failed, error message is {}", errorMessage);
                return;
            }
            // getBoolean returns a Boolean, so a missing key gives null and its unboxing throws
            // into the catch. If only collect_data is missing, show_switch has already been
            // updated by then.
            privacyShowSwitch = respObj.getBoolean("show_switch");
            privacyCollectData = respObj.getBoolean("collect_data");
        } catch (Exception e) {
            log.error("getPrivate failed, the error message is {}", e.getMessage());
        }
    }

    /**
     * Only a 204 reply counts as success. Then mode true makes privacyCollectData false, and mode
     * false makes it true. Other codes, an empty response or an exception leave both flags
     * unchanged, and the show switch is never changed here.
     */
    public void postPrivacy(boolean mode) {
        String url = TsBotServiceUtil.getPrivacyUrl();
        if (StringUtils.isBlank(url)) {
            log.error("postPrivacy failed, the url is blank.");
            return;
        }

        try {
            Map<String, Boolean> body = new HashMap<>();
            body.put("mode", mode);
            String requestJson = JSON.toJSONString(body);
            Optional<HttpResponse> opResponse = LoginService.getInstance()
                .applySyncPost(TsBotServiceUtil.getNewTraceId(), url, requestJson, null, AgentType.PROMPT_CENTER);
            if (opResponse.isEmpty()) {
                log.error("postPrivacy failed");
                return;
            }

            HttpResponse response = opResponse.get();
            Integer statusCode = response.getStatusCode();
            // 204 No Content
            if (!Objects.equals(statusCode, Integer.valueOf(204))) {
                log.error("postPrivacy failed, the http code is {}", statusCode);
                return;
            }
            // 修改隐私服务状态
            privacyCollectData = !mode;
        } catch (Exception e) {
            log.error("postPrivacy failed, the error message is {}", e.getMessage());
        }
    }

    public static boolean isPrivacyShowSwitch() {
        return privacyShowSwitch;
    }

    public static boolean isPrivacyCollectData() {
        return privacyCollectData;
    }

}
