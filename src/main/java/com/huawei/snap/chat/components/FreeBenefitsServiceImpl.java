/*
 * Fetches the free-model gateway configuration for up to three benefit channels (the default one,
 * education and examination) and returns it as one merged JSON string, optionally claiming the
 * benefits and pushing results to the chat view along the way. getGatewayConfigModels first runs
 * two eligibility checks in parallel. Only the channels those checks report as enabled are then
 * queried, also in parallel, through getGatewayConfig. mergeGatewayConfigResults tags each model
 * with its channel and folds the answers together. When claiming, the checks also call
 * enableClaimBenefit and getTokensBalance per channel, and getBenefitModels forwards the merged
 * result as a chat message.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.toolkit.bean.TokenInfo;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: each call builds its own requests and messages, so the parallel tasks
 * below share nothing but the persistent settings and the chat manager.
 */
public class FreeBenefitsServiceImpl implements FreeBenefitsService {
    private static final Logger log = LoggerFactory.getLogger(FreeBenefitsServiceImpl.class);
    /**
     * Used both as the query parameter name for GET requests and as the JSON body key for the
     * claim POST.
     */
    private static final String KEY_CHANNEL = "channel";
    private static final String CHANNEL_EDUCATION = "education";
    /**
     * Never sent to the server; it only tags models from the default channel during merging,
     * because that channel is requested without a channel value.
     */
    private static final String CHANNEL_BENEFIT = "benefit";
    private static final String CHANNEL_EXAMINATION = "examination";

    @Override
    public String getBenefitModels(Project project) {
        // Defaults to claiming, so callers of this overload also trigger the tip, claim and
        // balance side effects and the chat message.
        return getBenefitModels(project, true);
    }

    @Override
    public String getBenefitModels(Project project, boolean claimBenefit) {
        String mergedResult = getGatewayConfigModels(project, claimBenefit);
        // An empty string means that no channel was enabled or every fetch came back empty; with
        // claimBenefit false the result is only returned, never pushed to chat.
        if (!mergedResult.isEmpty() && claimBenefit) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_GATEWAY_CONFIG.getType());
            chatMessage.setValue(mergedResult);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }

        return mergedResult;
    }

    @Override
    public String getGatewayConfigModels(Project project, boolean claimBenefit) {
        // 并发调用通用和教育网关配置接口
        CompletableFuture<JSONObject> commonConfigFuture = CompletableFuture.supplyAsync(() -> checkCommonBenefitEnabled(project, claimBenefit));
        // Both checks run on the common fork-join pool, so their claim and balance side effects
        // for different channels may interleave.
        CompletableFuture<Boolean> stuEnableFuture = CompletableFuture.supplyAsync(() -> checkStuBenefitEnabled(project, claimBenefit));

        // 等待结果并根据结果决定是否继续
        JSONObject commonConfig = commonConfigFuture.join();
        boolean commonBenefitModelsEnable;
        boolean examBenefitModelsEnable;
        if (commonConfig != null) {
            commonBenefitModelsEnable = commonConfig.getBooleanValue("enabled");
            // Examination needs both flags, the same condition checkCommonBenefitEnabled uses
            // before claiming; for example, examination_model_enable true with
            // is_examination_domain false leaves the exam channel out, and a missing key reads as
            // false.
            examBenefitModelsEnable = commonConfig.getBooleanValue("examination_model_enable")
                        && commonConfig.getBooleanValue("is_examination_domain");
        } else {
            commonBenefitModelsEnable = false;
            examBenefitModelsEnable = false;
        }

        boolean stuBenefitModelsEnable = stuEnableFuture.join();
        // 若三个接口都是不生效时，不调取获取免费模型接口
        if (!commonBenefitModelsEnable && !stuBenefitModelsEnable && !examBenefitModelsEnable) {
            return "";
        }

        // A disabled channel completes at once with an empty string, which the merge treats as
        // absent. The default channel passes null so that no channel parameter is sent.
        CompletableFuture<String> commonGatewayFuture = CompletableFuture.supplyAsync(
                () -> commonBenefitModelsEnable ? getGatewayConfig(null) : "");
        CompletableFuture<String> stuGatewayFuture = CompletableFuture.supplyAsync(
                () -> stuBenefitModelsEnable ? getGatewayConfig(CHANNEL_EDUCATION) : "");
        CompletableFuture<String> examGatewayFuture = CompletableFuture.supplyAsync(
                () -> examBenefitModelsEnable ? getGatewayConfig(CHANNEL_EXAMINATION) : "");

        // 等待并合并结果
        String commonResult = commonGatewayFuture.join();
        String stuResult = stuGatewayFuture.join();
        String examResult = examGatewayFuture.join();

        // Argument order decides precedence: the first non-empty result becomes the base, so its
        // non-model fields win over education and then examination.
        return mergeGatewayConfigResults(commonResult, stuResult, examResult);
    }

    /**
     * Returns the raw config, or null when there is no response or the request fails, so that the
     * caller can read the enabled and examination flags. Claiming for the default and examination
     * channels happens here, and only when claimBenefit is set.
     */
    private JSONObject checkCommonBenefitEnabled(Project project, boolean claimBenefit) {
        JSONObject config = checkBenefitGatewayConfig(TsBotServiceUtil.getBenefitGatewayConfigUrl(), "getBenefitGatewayConfig");
        if (config == null) {
            return null;
        }
        if (config.getBooleanValue("enabled") && claimBenefit) {
            showFreeBenefitsTip(project);
            // showTip is false, so the claim outcome is not pushed; only the balance message from
            // the next call reaches the chat.
            enableClaimBenefit(project, false, null);
            getTokensBalance(project, null);
        }
        if (config.getBooleanValue("examination_model_enable") && config.getBooleanValue("is_examination_domain") && claimBenefit) {
            enableClaimBenefit(project, false, CHANNEL_EXAMINATION);
            getTokensBalance(project, CHANNEL_EXAMINATION);
        }
        return config;
    }

    private boolean checkStuBenefitEnabled(Project project, boolean claimBenefit) {
        JSONObject config = checkBenefitGatewayConfig(TsBotServiceUtil.getEducationGatewayConfigUrl(), "getEducationGatewayConfig");
        // A null config counts as not enabled, and the channel is usable only if both flags hold;
        // for example, enabled but not certified returns false and claims nothing.
        boolean enabled = config != null && config.getBooleanValue("enabled");
        boolean iStudentCertified = config != null && config.getBooleanValue("is_student_certified");
        if (enabled && iStudentCertified && claimBenefit) {
            enableClaimBenefit(project, false, CHANNEL_EDUCATION);
            getTokensBalance(project, CHANNEL_EDUCATION);
        }
        return enabled && iStudentCertified;
    }

    /**
     * logPrefix only labels log lines. The request carries the shared headers plus the agent type
     * and no query parameters, and any failure is logged and mapped to null.
     */
    private JSONObject checkBenefitGatewayConfig(String url, String logPrefix) {
        try {
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("agent-type", AgentType.PROMPT_CENTER.getType());
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(url, headers, params);
            if (!httpResponse.isPresent()) {
                return null;
            }
            HttpResponse response = httpResponse.get();
            log.info("{} response: {}", logPrefix, response.getBodyAsString());
            return JSONObject.parseObject(response.getBodyAsString());
        } catch (Exception e) {
            log.error("{} failed: {}", logPrefix, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void showFreeBenefitsTip(Project project) {
        try {
            // 判断免费权益提示是否开启
            if (!CodeElfPersistentState.getInstance().freeBenefitNotification) {
                return;
            }

            // 判断窗口是否打开或显示，没打开则不弹出
            ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
            if (toolWindow == null || !toolWindow.isVisible()) {
                return;
            }

            // 判断当天是否提示过，若当天已提示，则不提示
            TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
            // The map holds, per domain id, the last date the tip was shown as yyyy-MM-dd. An
            // equal string means it was already shown today, and a new day no longer matches, so
            // the tip appears at most once per day per domain.
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            if (tokenInfo == null || (today.equals(CodeElfPersistentState.getInstance().showFreeBenefitsMap.get(tokenInfo.getDomainId())))) {
                return;
            }
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.SHOW_FREE_BENEFITS_TIP.getType());
            chatMessage.setValue("");
            log.info("showFreeBenefitsTip: chatMessage type : {}, chatMessage value : {}", chatMessage.getType(), chatMessage.getValue());
            // The date is recorded before sending, so a failed send is not retried on the same
            // day.
            CodeElfPersistentState.getInstance().showFreeBenefitsMap.put(tokenInfo.getDomainId(), today);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("showFreeBenefitsTip error: {}", e.getMessage(), e);
        }
    }

    @Override
    public void enableClaimBenefit(Project project, boolean showTip, String channel) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_ENABLE_BENEFIT_CLAIM.getType());
        chatMessage.setValue("");
        // The message starts as ERROR with an empty value; only an error_code of exactly 0000
        // raises it to SUCCESS, so no response or an exception leaves it as ERROR.
        chatMessage.setStatus("ERROR");
        try {
            String url = TsBotServiceUtil.getClaimBenefitUrl();
            // The default channel posts an empty body; other channels post a JSON object holding
            // the channel.
            String body = "";
            if (channel != null) {
                JSONObject bodyJson = new JSONObject();
                bodyJson.put(KEY_CHANNEL, channel);
                body = bodyJson.toJSONString();
            }
            Optional<HttpResponse> httpResponse = LoginService.getInstance().applySyncPost(
                    TsBotServiceUtil.getNewTraceId(), url, body, null, AgentType.PROMPT_CENTER);
            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                String res = response.getBodyAsString();
                log.info("enableClaimBenefit response: {}", res);
                // Any error code other than 0000 makes parseResponseString return an empty value,
                // alongside the ERROR status.
                chatMessage.setValue(parseResponseString(res, channel));
                JSONObject jsonObject = JSONObject.parseObject(res);
                if (jsonObject != null && Objects.equals(jsonObject.getString("error_code"), "0000")) {
                    chatMessage.setStatus("SUCCESS");
                }
            }
        } catch (Exception e) {
            log.error("enableClaimBenefit failed: {}", e.getMessage(), e);
        }
        // The internal claims from the eligibility checks pass false, so only callers asking for
        // the tip get this message.
        if (showTip) {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    @Override
    public void getTokensBalance(Project project, String channel) {
        // A balance message is sent in every case; the value stays empty when there is no
        // response, the error code is not 0000, or the request throws. Unlike the claim message,
        // it carries no status.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_TOKENS_BALANCE.getType());
        chatMessage.setValue("");
        try {
            Map<String, String> header = new HashMap<>();
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            // A null channel sends no channel parameter, which asks for the default channel's
            // balance.
            if (channel != null) {
                params.put(KEY_CHANNEL, Collections.singletonList(channel));
            }
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(TsBotServiceUtil.getTokensBalanceUrl(), header, params);
            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                log.info("getTokensBalance response: {}", response.getBodyAsString());
                chatMessage.setValue(parseResponseString(response.getBodyAsString(), channel));
            }
        } catch (Exception e) {
            log.error("getTokensBalance failed: {}", e.getMessage(), e);
        }
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * 合并多个网关配置结果
     *
     * @param commonResult 通用网关配置结果
     * @param stuResult 教育网关配置结果
     * @param examResult 考试网关配置结果
     * @return 合并后的结果
     */
    private String mergeGatewayConfigResults(String commonResult, String stuResult, String examResult) {
        try {
            // An empty string from a disabled channel does not yield a non-empty object, so that
            // channel is skipped below. For example, common models [A], education [B] and exam [C]
            // merge into [A, B, C] with maas_type benefit, education and examination.
            JSONObject commonJson = JSONObject.parseObject(commonResult);
            JSONObject stuJson = JSONObject.parseObject(stuResult);
            JSONObject examJson = JSONObject.parseObject(examResult);
            JSONObject merged = null;

            if (commonJson != null && !commonJson.isEmpty()) {
                addMaasTypeToModels(commonJson, CHANNEL_BENEFIT);
                merged = commonJson;
            }
            if (stuJson != null && !stuJson.isEmpty()) {
                addMaasTypeToModels(stuJson, CHANNEL_EDUCATION);
                if (merged == null) {
                    merged = stuJson;
                } else {
                    mergeModelsInto(merged, stuJson);
                }
            }
            if (examJson != null && !examJson.isEmpty()) {
                addMaasTypeToModels(examJson, CHANNEL_EXAMINATION);
                if (merged == null) {
                    merged = examJson;
                } else {
                    mergeModelsInto(merged, examJson);
                }
            }

            // No channel produced a non-empty object, so the raw default result is returned, which
            // is usually the empty string.
            if (merged == null) {
                return commonResult;
            }
            return merged.toJSONString();
        } catch (Exception e) {
            log.error("mergeGatewayConfigResults failed: {}", e.getMessage(), e);
            // On a parse failure only the default channel's raw result survives, and the education
            // and examination configs are dropped.
            return commonResult;
        }
    }

    /**
     * 合并models列表，将source的models合并到target的models中
     *
     * @param target 目标JSONObject
     * @param source 源JSONObject
     */
    private void mergeModelsInto(JSONObject target, JSONObject source) {
        // 合并models列表
        JSONArray sourceModels = source.getJSONArray("models");
        if (sourceModels != null) {
            JSONArray targetModels = target.getJSONArray("models");
            if (targetModels != null) {
                // Appends in place after the target's existing models, so earlier channels keep
                // their position at the front.
                targetModels.addAll(sourceModels);
            } else {
                target.put("models", sourceModels);
            }
        }
        // 合并其他字段
        for (String key : source.keySet()) {
            // Keys the target already holds are kept; the source only fills gaps, for example a
            // top-level maas_type from a later channel when the base has none.
            if (!"models".equals(key) && !target.containsKey(key)) {
                target.put(key, source.get(key));
            }
        }
    }

    /**
     * 为models列表的每个元素添加maas_type字段
     *
     * @param json 原始JSONObject
     * @param maasType 要添加的maas_type值
     */
    private void addMaasTypeToModels(JSONObject json, String maasType) {
        if (json == null || json.isEmpty()) {
            return;
        }
        JSONArray models = json.getJSONArray("models");
        if (models != null) {
            for (int i = 0; i < models.size(); i++) {
                JSONObject model = models.getJSONObject(i);
                // Null entries are skipped rather than tagged.
                if (model != null) {
                    model.put("maas_type", maasType);
                }
            }
        }
    }

    /**
     * 获取指定channel的网关配置结果
     *
     * @param channel 渠道标识，为null时不添加channel参数
     * @return 解析后的result JSON字符串，失败时返回空字符串
     */
    private String getGatewayConfig(String channel) {
        try {
            Map<String, String> header = new HashMap<>();
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            // Without a channel the request carries no channel parameter, which yields the default
            // channel's config.
            if (channel != null) {
                params.put(KEY_CHANNEL, Collections.singletonList(channel));
            }
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(TsBotServiceUtil.getGatewayConfigUrl(), header, params);
            if (!httpResponse.isPresent()) {
                return "";
            }
            HttpResponse response = httpResponse.get();
            log.info("getGatewayConfig response: {}", response.getBodyAsString());
            // parseResponseString also tags the top-level result with the channel when one is
            // given.
            return parseResponseString(response.getBodyAsString(), channel);
        } catch (Exception e) {
            log.error("getGatewayConfig failed: {}", e.getMessage(), e);
            return "";
        }
    }

    /**
     * Unwraps the result object from a response envelope. It succeeds only when error_code is
     * exactly 0000 and a result object exists; anything else, including a parse error, gives an
     * empty string. For example, {"error_code":"0000","result":{"models":[]}} with channel
     * education becomes {"models":[],"maas_type":"education"}, and a blank channel leaves the
     * result untagged.
     */
    private String parseResponseString(String res, String channel) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(res);
            if (jsonObject == null || !Objects.equals(jsonObject.getString("error_code"), "0000")) {
                return "";
            }
            JSONObject result = jsonObject.getJSONObject("result");
            if (result == null) {
                return "";
            }
            if (StringUtils.isNotBlank(channel)) {
                result.put("maas_type", channel);
            }
            return result.toJSONString();
        } catch (Exception e) {
            log.error("parseResponseString failed: {}", e.getMessage(), e);
            return "";
        }
    }
}
