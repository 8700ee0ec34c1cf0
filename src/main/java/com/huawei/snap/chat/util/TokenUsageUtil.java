/*
 * Polls a token-usage endpoint and turns its JSON response into chat messages for the project's
 * chat view, plus state stored on the project's ChatMessageManager. getTokenUsage(Project) starts
 * a daemon single-thread scheduler. Each run fetches the response once and passes that same
 * JSONObject to refreshTokenInfo and then refreshTokenUsage, so both read one snapshot; either
 * method fetches on its own when given null. refreshTokenInfo derives a list of statuses (usage
 * thresholds, package state, per-model checks) and posts one message per status, while
 * refreshTokenUsage posts a single package summary with a usage percentage. refreshModelTokenUsage
 * makes its own request and posts per-model quota entries.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and constants and keeps no mutable fields, so every piece of state it
 * changes lives in the per-project ChatMessageManager.
 */
public final class TokenUsageUtil {
    private static final Logger log = LoggerFactory.getLogger(TokenUsageUtil.class);

    /**
     * Key read from the response's package object; its value fills packageType, is stored with
     * setPackageType, and is compared with the free package type in parseTokenInfo.
     */
    private static final String PACKAGE_TYPE_KEY = "package_name_en";
    
    private static final String SPEC_CODE = "spec_code";

    /**
     * Minutes between the end of one run and the start of the next, because scheduleWithFixedDelay
     * measures from completion rather than at a fixed rate.
     */
    private static final long DEFAULT_DELAY = 10;

    /**
     * Obtain the token usage.
     *
     * @param project Project Information
     */
    public static void getTokenUsage(Project project) {
        // 创建单线程定时任务执行器
        ScheduledExecutorService scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TokenUsage-Task-Scheduler");
            // Daemon so that the pending schedule alone does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });

        // 定义定时任务
        Runnable tokenUsageScheduledTask = () -> {
            try {
                // Fetched once and shared by both refresh calls, so they report the same snapshot
                // and only one request is made per run.
                JSONObject responseJson = getResponseJson();
                refreshTokenInfo(project, responseJson);
                refreshTokenUsage(project, responseJson);
            } catch (Exception e) {
                log.error("TokenUsage scheduled task error!", e);
            }
        };

        // 立即开始，之后每 10 分钟执行一次
        scheduler.scheduleWithFixedDelay(tokenUsageScheduledTask, 0, DEFAULT_DELAY, TimeUnit.MINUTES);

        // 添加JVM关闭钩子，确保程序退出时定时任务执行器也能正常关闭
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Shuts down gracefully first, waiting up to 60 seconds for a running fetch, then
            // forces shutdownNow if it has not finished.
            if (!scheduler.isShutdown()) {
                log.info("Shutting down TokenUsage scheduled task executor...");
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                        log.warn("TokenUsage scheduled task executor shutdown timeout, force closing...");
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    log.error("TokenUsage scheduled task executor shutdown interrupted", e);
                    scheduler.shutdownNow();
                    // Restores the interrupt flag that the interrupted awaitTermination cleared.
                    Thread.currentThread().interrupt();
                }
                log.info("TokenUsage scheduled task executor shutdown completed");
            }
        }));
    }

    /**
     * Refresh the token usage.
     *
     * @param project      Project Information
     * @param responseJson response body of token usage refresh
     */
    public static void refreshTokenUsage(Project project, JSONObject responseJson) {
        JSONObject tokenUsageObj = new JSONObject();
        tokenUsageObj.put("type", ChatMessagePostType.RETURN_TOKEN_PACKAGE_INFO.getType());
        // A null argument triggers a fresh fetch; if the result is still null, the method returns
        // without posting anything.
        if(Objects.isNull(responseJson)){
            responseJson = getResponseJson();
        }
        if(Objects.isNull(responseJson)){
            return;
        }
        log.debug("refresh token usage from snap: {}", responseJson.toJSONString());
        // Runs before the metrics check, so setEnablePackage(false) can happen even when the
        // response has no metrics.
        checkPackageStatus(project, responseJson);
        JSONArray metrics = responseJson.getJSONArray("metrics");
        if (Objects.isNull(metrics)) {
            // With no metrics there is nothing to report. A white-list account is then marked as
            // not using a credit package, and no message is sent.
            if (responseJson.getBooleanValue("is_white_list")) {
                ChatMessageManager.getInstance(project).setCreditPackage(false);
            }
            return;
        }
        JSONObject returnValue = new JSONObject();
        // Fills tokenNum (percent used, capped at 100) and usage_token_num into returnValue.
        getTokenUsage(metrics, returnValue);
        returnValue.put("isAdmin", responseJson.getBooleanValue("is_teadmin"));
        JSONObject packageObj = responseJson.getJSONObject("package");
        returnValue.put("packageType", packageObj.getString(PACKAGE_TYPE_KEY));
        ChatMessageManager.getInstance(project).setPackageType(packageObj.getString(PACKAGE_TYPE_KEY));
        boolean isCreditPackage = packageObj.getBooleanValue("is_credit_package");
        boolean isTokenPackage = packageObj.getBooleanValue("is_token_package");
        ChatMessageManager.getInstance(project).setCreditPackage(isCreditPackage);
        String specCode = packageObj.getString(SPEC_CODE);
        ChatMessageManager.getInstance(project).setSpecCode(specCode);
        returnValue.put("isCreditPackage", isCreditPackage);
        returnValue.put("isTokenPackage", isTokenPackage);
        returnValue.put("specCode", specCode);
        returnValue.put("isPay", isPay(responseJson));
        tokenUsageObj.put("value", JSON.toJSONString(returnValue));
        // The summary goes in as a JSON string nested inside the outer message's value field, not
        // as a nested object.
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(tokenUsageObj), false, false);
        //show trial tip
        ChatMessageService.getInstance().showTrialTip(project, packageObj.getString(PACKAGE_TYPE_KEY));
        // Receives the whole response, not just the package object.
        ChatMessageService.getInstance().getCreditPackageInfo(project, responseJson);
    }

    /**
     * Uses the first metric named usageTokenChatMessages (case-insensitive) and computes usage as
     * a percentage of package_token_amount, rounded half-up to two decimals. Example: 1234 used of
     * 5000 gives 24.68; 6000 of 5000 gives 120.0, which is reported as 100. With no matching
     * metric, or an amount of 0, the percentage stays 0.
     */
    private static void getTokenUsage(JSONArray metrics, JSONObject returnValue) {
        double tokens = 0;
        int usageTokenNum = 0;
        for (Object metricObj : metrics) {
            // Round-trips each element through JSON text so that it becomes a JSONObject whatever
            // its runtime type, instead of relying on a cast.
            JSONObject metric = JSONObject.parseObject(JSON.toJSONString(metricObj));
            String name = metric.getString("name");
            if (!"usageTokenChatMessages".equalsIgnoreCase(name)) {
                continue;
            }
            // usage_token_num is still reported when the amount is 0 and no percentage is
            // computed.
            usageTokenNum = metric.getIntValue("usage_token_num");
            int packageTokenAmount = metric.getIntValue("package_token_amount");
            if (packageTokenAmount > 0) {
                tokens = BigDecimal.valueOf((usageTokenNum * 100.0) / packageTokenAmount)
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
            break;
        }
        returnValue.put("tokenNum", tokens <= 100 ? tokens : 100);
        returnValue.put("usage_token_num", usageTokenNum);
    }

    /**
     * Turns the package feature off only when show.metrics, show.package and is_white_list are all
     * false. It never turns the feature back on, and a missing show object leaves the setting
     * untouched. Errors are logged, not thrown.
     */
    private static void checkPackageStatus(Project project, JSONObject responseJson) {
        try {
            JSONObject show = responseJson.getJSONObject("show");
            if (Objects.isNull(show)) {
                return;
            }
            boolean isMetrics = show.getBooleanValue("metrics");
            boolean isPackage = show.getBooleanValue("package");
            boolean isWhiteList = responseJson.getBooleanValue("is_white_list");
            if (!isMetrics && !isPackage && !isWhiteList) {
                ChatMessageManager.getInstance(project).setEnablePackage(false);
            }
        } catch (Exception e) {
            log.error("checkPackageStatus failed !", e);
        }
    }

    /**
     * Provide a function to refresh the model token usage.
     *
     * @param project Project Information
     */
    public static void refreshModelTokenUsage(Project project) {
        JSONObject tokenUsageObj = new JSONObject();
        tokenUsageObj.put("type", ChatMessagePostType.RETURN_MODEL_TOKEN_LIMIT_TIP.getType());
        try {
            String url = TsBotServiceUtil.getTokenUsageUrl();
            Map<String, String> header = new HashMap<String, String>() {
                {
                    put("Agent-Type", "AgentCenter");
                }
            };
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(url, header, new LinkedHashMap<>());
            // Unlike getResponseJson, an empty Optional here throws from get(); that ends in the
            // catch below, where only the message is logged.
            HttpResponse response = httpResponse.get();
            JSONObject responseJson = JSONObject.parseObject(response.getBodyAsString());
            if (Objects.isNull(responseJson)) {
                return;
            }
            // 构建返回数据
            List<Map<String, Object>> modelQuotaList = buildModelQuotaList(responseJson);
            // A missing model_metrics array yields an empty list, which is still posted as [].
            tokenUsageObj.put("value", JSON.toJSONString(modelQuotaList));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(tokenUsageObj), false, false);
        } catch (Exception e) {
            log.error("Refresh Model TokenUsage error after model switch: {}", e.getMessage());
        }
    }

    /**
     * 构建模型配额信息列表
     */
    private static List<Map<String, Object>> buildModelQuotaList(JSONObject responseJson) {
        // Maps each model_metrics entry to a flat map; the top-level start_date and end_date are
        // copied into every entry.
        List<Map<String, Object>> modelQuotaList = new ArrayList<>();
        JSONArray modelMetrics = responseJson.getJSONArray("model_metrics");
        String startDate = responseJson.getString("start_date");
        String endDate = responseJson.getString("end_date");

        if (modelMetrics == null) {
            return modelQuotaList;
        }

        // 处理真实返回的modelMetrics数据
        for (Object obj : modelMetrics) {
            // Casts directly, so each element must already be a JSONObject, unlike the JSON
            // round-trip used for metrics.
            JSONObject modelMetric = (JSONObject) obj;

            Map<String, Object> modelInfo = new HashMap<>();

            String modelId = modelMetric.getString("model_id");
            String modelType = modelMetric.getString("model_type");
            String modelDesc = modelMetric.getString("model_desc");
            long usageToken = modelMetric.getLongValue("usage_token");
            long usageTokenNum = modelMetric.getLongValue("usage_token_num");
            long modelQuotaNum = modelMetric.getLongValue("model_quota_num");
            boolean enable = modelMetric.getBooleanValue("enable");

            // 根据usage_token计算提示和限制
            boolean needTip = usageToken >= 90; // usage_token >= 90
            // usage_token is compared with 90 and 100, so it is treated as a percentage: 95 gives
            // need_tip true and has_limited false, while 100 gives both true.
            boolean hasLimited = usageToken >= 100; // usage_token >= 100

            modelInfo.put("model_id", modelId);
            modelInfo.put("need_tip", needTip);
            modelInfo.put("has_limited", hasLimited);
            modelInfo.put("start_date", startDate);
            modelInfo.put("end_date", endDate);
            modelInfo.put("model_type", modelType);
            modelInfo.put("model_desc", modelDesc);
            modelInfo.put("usage_token_num", usageTokenNum);
            modelInfo.put("model_quota_num", modelQuotaNum);
            modelInfo.put("usage_token", usageToken);

            modelQuotaList.add(modelInfo);
        }

        return modelQuotaList;
    }

    /**
     * Posts one RETURN_TOKEN_PACKAGE_ERROR_INFO message per status from parseTokenInfo. Each
     * message carries the same package fields and differs only in status; an empty list posts
     * nothing. Any failure is logged and swallowed.
     */
    public static void refreshTokenInfo(Project project, JSONObject responseJson) {
        log.info("Start refreshTokenInfo !");
        try {
            if (Objects.isNull(responseJson)) {
                responseJson = getResponseJson();
            }
            log.debug("get token info from snap: {}", responseJson.toJSONString());
            List<TokenUsageType> statusList = parseTokenInfo(responseJson, project);
            for (TokenUsageType status : statusList) {
                JSONObject tokenInfoObj = new JSONObject();
                tokenInfoObj.put("type", ChatMessagePostType.RETURN_TOKEN_PACKAGE_ERROR_INFO.getType());
                JSONObject returnValue = new JSONObject();
                returnValue.put("status", status.getType());
                returnValue.put("isAdmin", responseJson.getBooleanValue("is_teadmin"));
                JSONObject packageObj = responseJson.getJSONObject("package");
                returnValue.put("packageType", packageObj.getString(PACKAGE_TYPE_KEY));
                String specCode = packageObj.getString(SPEC_CODE);
                returnValue.put("specCode", specCode);
                boolean isCreditPackage = packageObj.getBooleanValue("is_credit_package");
                returnValue.put("isCreditPackage", isCreditPackage);
                // The credit-package flag and spec code are written again on each loop pass, with
                // the same values every time.
                ChatMessageManager.getInstance(project).setCreditPackage(isCreditPackage);
                ChatMessageManager.getInstance(project).setSpecCode(specCode);
                returnValue.put("isTokenPackage", packageObj.getBooleanValue("is_token_package"));
                returnValue.put("isPay", isPay(responseJson));
                JSONArray metrics = responseJson.getJSONArray("metrics");
                // Unlike refreshTokenUsage, missing metrics do not stop the message; the usage
                // fields are simply left out.
                if (Objects.nonNull(metrics)) {
                    getTokenUsage(metrics, returnValue);
                }
                tokenInfoObj.put("value", JSON.toJSONString(returnValue));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(tokenInfoObj), false, false);
            }
        } catch (Exception e){
            log.error("RefreshTokenInfo error!", e);
        }
    }

    /**
     * Builds the status list in a fixed order: usage threshold, then package state, then the
     * free-package cap, then per-model checks that read, and may remove, earlier entries.
     */
    private static List<TokenUsageType> parseTokenInfo(JSONObject responseJson, Project project) {
        List<TokenUsageType> statusList = new ArrayList<>();
        //packages 80%
        JSONArray metrics = responseJson.getJSONArray("metrics");
        int usageTokenNum = 0;
        double usageTokenChatMessages = 0.0;
        if (metrics != null) {
            for (Object metricObj : metrics) {
                JSONObject metric = JSONObject.parseObject(JSON.toJSONString(metricObj));
                String name = metric.getString("name");
                int packageTokenAmount = metric.getIntValue("package_token_amount");
                // Overwritten for every metric visited, so after the loop it holds the value from
                // the matching metric or, with no match, from the last metric.
                usageTokenNum = metric.getIntValue("usage_token_num");
                if ("usageTokenChatMessages".equalsIgnoreCase(name)
                    && packageTokenAmount > 0
                    && usageTokenNum > 0) {
                    usageTokenChatMessages = BigDecimal.valueOf((usageTokenNum * 100.0) / packageTokenAmount)
                        .setScale(2, RoundingMode.HALF_UP).doubleValue();
                    break;
                }
            }
        }

        // Example: 4100 of 5000 gives 82.0 and adds TOKEN_80; 5000 of 5000 gives 100.0 and adds
        // only PACKAGE_EXPIRED_SELF.
        if (usageTokenChatMessages >= 100) {
            statusList.add(TokenUsageType.PACKAGE_EXPIRED_SELF);
        } else if (usageTokenChatMessages >= 80) {
            statusList.add(TokenUsageType.TOKEN_80);
        }
        //package
        boolean isFree = false;
        JSONObject packageObj = responseJson.getJSONObject("package");
        if (packageObj != null) {
            String packageStatus = packageObj.getString("status");
            // Only closed and freeze (case-insensitive) add a status; any other value adds none.
            if ("closed".equalsIgnoreCase(packageStatus)) {
                statusList.add(TokenUsageType.PACKAGE_UNSUBSCRIBE);
            } else if ("freeze".equalsIgnoreCase(packageStatus)) {
                statusList.add(TokenUsageType.PACKAGE_FREEZE);
            }
            isFree = UserPackageType.PACKAGE_FREE.getType().equals(packageObj.getString(PACKAGE_TYPE_KEY));
        }

        String modelId = ChatMessageManager.getInstance(project).getCurrentSelectModelId();
        // A free package at 5,000,000 tokens or more adds PACKAGE_EXPIRED_SELF. The list can then
        // hold it twice if the percentage check already added it.
        if (isFree && usageTokenNum >= 5000000) {
            statusList.add(TokenUsageType.PACKAGE_EXPIRED_SELF);
        }
        // Model checks run only for non-free packages that have a selected model id.
        if (StringUtils.isNotEmpty(modelId) && !isFree) {
            checkModelStatus(responseJson, modelId, statusList);
        }
        return statusList;
    }

    private static void checkModelStatus(JSONObject responseJson, String modelId, List<TokenUsageType> statusList) {
        JSONArray modelMetrics = responseJson.getJSONArray("model_metrics");
        if (modelMetrics == null) {
            return;
        }
        boolean hasEnabledModel = false;
        for (Object obj : modelMetrics) {
            JSONObject modelMetric = (JSONObject) obj;
            // Entries without a model_sku are ignored for both the enabled scan and the status
            // checks.
            if (StringUtils.isEmpty(modelMetric.getString("model_sku"))) {
                continue;
            }
            // 检查是否有启用的模型
            if (modelMetric.getBooleanValue("enable") && !hasEnabledModel) {
                hasEnabledModel = true;
            }
            // The enabled scan covers every model with a SKU, but the status checks below apply
            // only to the entry whose model_id matches the selected one.
            if(!modelId.equals(modelMetric.getString("model_id"))){
                continue;
            }
            // Both model statuses require PACKAGE_EXPIRED_SELF to be present already. A disabled
            // model with status normal gets MODEL_NOT_ACTIVATED; otherwise a usage_token of 100 or
            // more gets MODEL_TOKEN_LIMIT.
            if(!modelMetric.getBooleanValue("enable")
                && statusList.contains(TokenUsageType.PACKAGE_EXPIRED_SELF)
                && "normal".equalsIgnoreCase(modelMetric.getString("status"))){
                statusList.add(TokenUsageType.MODEL_NOT_ACTIVATED);
            } else if(modelMetric.getDoubleValue("usage_token") >= 100
                && statusList.contains(TokenUsageType.PACKAGE_EXPIRED_SELF)){
                statusList.add(TokenUsageType.MODEL_TOKEN_LIMIT);
            }
        }
        // 如果有启用的模型，则移除 PACKAGE_EXPIRED_SELF 状态
        if (hasEnabledModel) {
            // Runs after the loop, so any model status added above stays even when the expired
            // status it depended on is removed. remove(Object) drops only the first occurrence.
            statusList.remove(TokenUsageType.PACKAGE_EXPIRED_SELF);
        }
    }

    /**
     * An empty Optional gives an empty JSONObject. Otherwise parseObject's result is returned as
     * is, which is why callers still check for null.
     */
    private static JSONObject getResponseJson(){
        // Double-brace initialization creates an anonymous HashMap subclass holding the single
        // header.
        Map<String, String> header = new HashMap<String, String>() {
            {
                put("Agent-Type", "AgentCenter");
            }
        };
        Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(TsBotServiceUtil.getTokenUsageUrl(), header, new LinkedHashMap<>());
        if (httpResponse.isPresent()) {
            HttpResponse response = httpResponse.get();
            return JSONObject.parseObject(response.getBodyAsString());
        }
        return new JSONObject();
    }

    /**
     * Returns true at the first enabled model with a non-empty model_sku. It returns false when
     * the array is missing or no entry qualifies, which is the same test checkModelStatus uses for
     * hasEnabledModel.
     */
    private static boolean isPay(JSONObject responseJson){
        JSONArray modelMetrics = responseJson.getJSONArray("model_metrics");
        if (modelMetrics == null) {
            return false;
        }
        // 处理真实返回的modelMetrics数据
        for (Object obj : modelMetrics) {
            JSONObject modelMetric = (JSONObject) obj;
            if (StringUtils.isEmpty(modelMetric.getString("model_sku"))) {
                continue;
            }
            if(modelMetric.getBooleanValue("enable")){
                return true;
            }
        }
        return false;
    }
}
