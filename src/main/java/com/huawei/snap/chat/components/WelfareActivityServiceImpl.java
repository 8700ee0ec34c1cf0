/*
 * Connects the IDE chat view to a remote operations service for welfare campaigns: listing
 * deliveries, claiming, confirming, generating invite codes and reporting finished conversations.
 * Most public methods build a GET or POST, read the integer "code" of the JSON reply, and push a
 * success or error RuleOperateResult to the chat view through sendMessage. A "don't remind" flag
 * for daily claims is kept in CodeElfPersistentState; the setter writes it, and the getter echoes
 * it to the chat view only while the tool window is visible. onConversationCompleted chains calls:
 * task status check, event report, then a fresh getWelfareDelivery. Every public method catches
 * its own exceptions, so callers never see a throw.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.RuleOperateResult;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 福利活动服务实现
 * 调用运营接口并将结果推送到聊天界面
 */
public class WelfareActivityServiceImpl implements WelfareActivityService {

    private static final Logger log = LoggerFactory.getLogger(WelfareActivityServiceImpl.class);

    /**
     * Sent as the "channel" query parameter on the GET calls and as the "channel" body field on
     * the claim and event-report POSTs; confirm and invite-code bodies do not carry it.
     */
    private static final String CHANNEL_IDE = "IDE";
    /**
     * Only sendMessage uses this shared mapper, for serialization alone, so one static instance
     * serves every project and call.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Sends a RETURN_WELFARE_DELIVERY message in every path except one: when the request yields no
     * response, nothing is posted and the chat view gets no reply.
     */
    @Override
    public void getWelfareDelivery(Project project) {
        try {
            // Without a credit package the remote call is skipped and the view still gets a
            // success shaped like a real reply, e.g. {"items":[]}, so it can render an empty list.
            if (!ChatMessageManager.getInstance(project).isCreditPackage()) {
                JSONObject defaultData = new JSONObject();
                defaultData.put("items", new JSONArray());
                sendMessage(project, RuleOperateResult.success(
                        ChatMessagePostType.RETURN_WELFARE_DELIVERY.getType(), defaultData));
                return;
            }

            // Adds the agent type and UI language to the base service headers; the same header and
            // parameter set is rebuilt in getConversationTaskStatus and onConversationCompleted.
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("agent-type", AgentType.PROMPT_CENTER.getType());
            headers.put("x-Language", I18nUtil.getXLanguage());

            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            params.put("channel", Collections.singletonList(CHANNEL_IDE));

            log.info("getWelfareDelivery： delivery http request start");
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(TsBotServiceUtil.getOpsDeliveryUrl(), headers, params);
            log.info("getWelfareDelivery： delivery http request end");

            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                String res = response.getBodyAsString();
                log.info("getWelfareDelivery response: {}", res);
                JSONObject jsonObject = JSONObject.parseObject(res);
                // A zero code forwards the reply's "data" as is; any other code, including a
                // missing one, which reads as 0, goes the error path with the server's "message"
                // and data.
                if (jsonObject.getIntValue("code") == 0) {
                    sendMessage(project, RuleOperateResult.success(
                            ChatMessagePostType.RETURN_WELFARE_DELIVERY.getType(),
                            jsonObject.get("data")));
                } else {
                    sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_WELFARE_DELIVERY.getType(),
                            jsonObject.getString("message"),
                            jsonObject.get("data")));
                }
            }
        } catch (Exception e) {
            // A body that cannot be parsed, or any other failure, ends here and is turned into an
            // error message carrying only the exception text.
            log.error("getWelfareDelivery failed: {}", e.getMessage());
            sendMessage(project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_WELFARE_DELIVERY.getType(), e.getMessage()));
        }
    }

    /**
     * Payload is the JSON string from the chat view; e.g. {"campaignId":7,"idempotentKey":"k1"}
     * becomes the body {"campaignId":7,"channel":"IDE","idempotentKey":"k1"}.
     */
    @Override
    public void claimWelfare(Project project, String payload) {
        try {
            JSONObject payloadJson = JSONObject.parseObject(payload);
            JSONObject requestBody = new JSONObject();
            // getIntValue yields 0 when campaignId is absent, so a request is still sent and the
            // server decides how to reply.
            requestBody.put("campaignId", payloadJson.getIntValue("campaignId"));
            requestBody.put("channel", CHANNEL_IDE);

            String idempotentKey = payloadJson.getString("idempotentKey");
            // Optional fields are copied only when present so the body omits them rather than
            // sending nulls.
            if (idempotentKey != null) {
                requestBody.put("idempotentKey", idempotentKey);
            }
            String userContext = payloadJson.getString("userContext");
            if (userContext != null) {
                requestBody.put("userContext", userContext);
            }

            // Each claim uses a fresh trace id; the client-supplied idempotentKey, not the trace
            // id, is what lets the server recognise a repeated claim.
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .applySyncPost(TsBotServiceUtil.getNewTraceId(), TsBotServiceUtil.getOpsClaimUrl(),
                            requestBody.toJSONString(), null, AgentType.PROMPT_CENTER);

            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                String res = response.getBodyAsString();
                log.info("claimWelfare response: {}", res);
                JSONObject jsonObject = JSONObject.parseObject(res);
                if (jsonObject.getIntValue("code") == 0) {
                    sendMessage(project, RuleOperateResult.success(
                            ChatMessagePostType.RETURN_WELFARE_CLAIM.getType(),
                            jsonObject.get("data")));
                } else {
                    sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_WELFARE_CLAIM.getType(),
                            jsonObject.getString("message"),
                            jsonObject.get("data")));
                }
            }
        } catch (Exception e) {
            log.error("claimWelfare failed: {}", e.getMessage());
            sendMessage(project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_WELFARE_CLAIM.getType(), e.getMessage()));
        }
    }

    /**
     * Same request-reply flow as claimWelfare, but the body holds only campaignId and an optional
     * receipt, with no channel, and the reply is tagged RETURN_WELFARE_CONFIRM.
     */
    @Override
    public void confirmWelfare(Project project, String payload) {
        try {
            JSONObject payloadJson = JSONObject.parseObject(payload);
            JSONObject requestBody = new JSONObject();
            requestBody.put("campaignId", payloadJson.getIntValue("campaignId"));

            String receipt = payloadJson.getString("receipt");
            if (receipt != null) {
                requestBody.put("receipt", receipt);
            }

            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .applySyncPost(TsBotServiceUtil.getNewTraceId(), TsBotServiceUtil.getOpsConfirmUrl(),
                            requestBody.toJSONString(), null, AgentType.PROMPT_CENTER);

            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                String res = response.getBodyAsString();
                log.info("confirmWelfare response: {}", res);
                JSONObject jsonObject = JSONObject.parseObject(res);
                if (jsonObject.getIntValue("code") == 0) {
                    sendMessage(project, RuleOperateResult.success(
                            ChatMessagePostType.RETURN_WELFARE_CONFIRM.getType(),
                            jsonObject.get("data")));
                } else {
                    sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_WELFARE_CONFIRM.getType(),
                            jsonObject.getString("message"),
                            jsonObject.get("data")));
                }
            }
        } catch (Exception e) {
            log.error("confirmWelfare failed: {}", e.getMessage());
            sendMessage(project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_WELFARE_CONFIRM.getType(), e.getMessage()));
        }
    }

    /**
     * Posts just the campaignId and returns the server's data under RETURN_INVITE_CODE; like the
     * other calls, an absent response sends nothing to the view.
     */
    @Override
    public void generateInviteCode(Project project, String payload) {
        try {
            JSONObject payloadJson = JSONObject.parseObject(payload);
            JSONObject requestBody = new JSONObject();
            requestBody.put("campaignId", payloadJson.getIntValue("campaignId"));

            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .applySyncPost(TsBotServiceUtil.getNewTraceId(), TsBotServiceUtil.getOpsInviteGenerateUrl(),
                            requestBody.toJSONString(), null, AgentType.PROMPT_CENTER);

            if (httpResponse.isPresent()) {
                HttpResponse response = httpResponse.get();
                String res = response.getBodyAsString();
                log.info("generateInviteCode response: {}", res);
                JSONObject jsonObject = JSONObject.parseObject(res);
                if (jsonObject.getIntValue("code") == 0) {
                    sendMessage(project, RuleOperateResult.success(
                            ChatMessagePostType.RETURN_INVITE_CODE.getType(),
                            jsonObject.get("data")));
                } else {
                    sendMessage(project, RuleOperateResult.error(
                            ChatMessagePostType.RETURN_INVITE_CODE.getType(),
                            jsonObject.getString("message"),
                            jsonObject.get("data")));
                }
            }
        } catch (Exception e) {
            log.error("generateInviteCode failed: {}", e.getMessage());
            sendMessage(project, RuleOperateResult.error(
                    ChatMessagePostType.RETURN_INVITE_CODE.getType(), e.getMessage()));
        }
    }

    /**
     * Reads the persisted flag first, then posts it as the string "true" or "false" in a
     * ChatMessage, bypassing RuleOperateResult and Jackson.
     */
    @Override
    public void getDailyClaimDontRemind(Project project) {
        try {
            boolean dailyClaimDontRemind = CodeElfPersistentState.getInstance().dailyClaimDontRemind;

            ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
            // A missing or hidden tool window means no view is listening, so the message is
            // dropped rather than queued.
            if (toolWindow == null || !toolWindow.isVisible()) {
                return;
            }

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_DAILY_CLAIM_DONT_REMIND.getType());
            chatMessage.setValue(String.valueOf(dailyClaimDontRemind));

            log.info("returnDailyClaimDontRemind: chatMessage type : {}, chatMessage value : {}",
                    chatMessage.getType(), chatMessage.getValue());
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("returnDailyClaimDontRemind error: {}", e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean maps null and anything other than a case-insensitive "true" to false,
     * so bad input clears the flag instead of throwing.
     */
    @Override
    public void setDailyClaimDontRemind(Project project, String value) {
        try {
            boolean dailyClaimDontRemind = Boolean.parseBoolean(value);
            // The field is written directly on the shared state instance; nothing here sends the
            // new value back to the view, so a later getDailyClaimDontRemind call is needed to
            // refresh it.
            CodeElfPersistentState.getInstance().dailyClaimDontRemind = dailyClaimDontRemind;
            log.info("setDailyClaimDontRemind: dailyClaimDontRemind = {}", value);
        } catch (Exception e) {
            log.error("setDailyClaimDontRemind error: {}", e.getMessage());
        }
    }

    /**
     * 查询会话任务状态，读取返回列表中第一个任务的 stopReport 字段
     *
     * @return true=停止汇报（请求失败或无任务时也返回 true），false=继续汇报
     */
    @Override
    public boolean getConversationTaskStatus(Project project) {
        // True means "do not report", so every failure path below answers true and
        // onConversationCompleted stays silent when the status is unknown.
        try {
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("agent-type", AgentType.PROMPT_CENTER.getType());
            headers.put("x-Language", I18nUtil.getXLanguage());

            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            params.put("channel", Collections.singletonList(CHANNEL_IDE));

            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(TsBotServiceUtil.getOpsTasksConversationUrl(), headers, params);

            if (!httpResponse.isPresent()) {
                return true;
            }

            HttpResponse response = httpResponse.get();
            String res = response.getBodyAsString();
            log.info("getConversationTaskStatus response: {}", res);
            JSONObject jsonObject = JSONObject.parseObject(res);
            if (jsonObject.getIntValue("code") != 0) {
                return true;
            }

            JSONArray data = jsonObject.getJSONArray("data");
            if (data == null || data.isEmpty()) {
                return true;
            }

            // Only the first task decides: with data [{"stopReport":false},{"stopReport":true}]
            // this returns false, and a first task with no stopReport field also gives false.
            return data.getJSONObject(0).getBooleanValue("stopReport");
        } catch (Exception e) {
            log.error("getConversationTaskStatus failed: {}", e.getMessage());
            return true;
        }
    }

    /**
     * Order matters: the status check gates the report, and the delivery refresh runs after the
     * report so any benefit granted by it shows up in the refreshed list.
     */
    @Override
    public void onConversationCompleted(Project project, String conversationId, String model) {
        try {
            // A null or empty id returns before any network call, so neither the report nor the
            // refresh happens.
            if (conversationId == null || conversationId.isEmpty()) {
                return;
            }

            // This performs its own GET, so a completed conversation costs up to three requests:
            // status, report and delivery.
            if (getConversationTaskStatus(project)) {
                log.info("onConversationCompleted skipped, all tasks stopReport");
                return;
            }

            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("agent-type", AgentType.PROMPT_CENTER.getType());
            headers.put("x-Language", I18nUtil.getXLanguage());

            // These headers and parameters are built but not passed to either later call; the
            // report goes through applySyncPost and the refresh builds its own.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
            params.put("channel", Collections.singletonList(CHANNEL_IDE));

            // 1. 上报对话完成事件
            JSONObject requestBody = new JSONObject();
            // A new random key per call means two completions of the same conversation are two
            // distinct events to the server; any de-duplication relies on the server, as the
            // "counted" check below reflects.
            String idempotentKey = UUID.randomUUID().toString();
            requestBody.put("idempotentKey", idempotentKey);
            requestBody.put("channel", CHANNEL_IDE);
            JSONObject context = new JSONObject();
            context.put("conversationId", conversationId);
            if (model != null && !model.isEmpty()) {
                context.put("model", model);
            }

            // The context is sent as a JSON string nested in the body, e.g.
            // "context":"{\"conversationId\":\"c1\",\"model\":\"m\"}", not as a nested object.
            requestBody.put("context", context.toJSONString());

            Optional<HttpResponse> reportResponse = LoginService.getInstance()
                    .applySyncPost(TsBotServiceUtil.getNewTraceId(), TsBotServiceUtil.getOpsEventsConversationUrl(),
                            requestBody.toJSONString(), null, AgentType.PROMPT_CENTER);

            if (reportResponse.isPresent()) {
                String reportRes = reportResponse.get().getBodyAsString();
                log.info("onConversationCompleted report response: {}", reportRes);

                JSONObject reportJson = JSONObject.parseObject(reportRes);
                // The counted and benefits fields are only logged; a failed or non-zero report
                // does not stop the delivery refresh that follows.
                if (reportJson.getIntValue("code") == 0) {
                    JSONObject reportData = reportJson.getJSONObject("data");
                    if (reportData != null) {
                        Boolean counted = reportData.getBoolean("counted");
                        if (counted != null && !counted) {
                            log.info("onConversationCompleted report not counted (duplicate or completed), conversationId: {}", conversationId);
                        }
                        JSONArray benefits = reportData.getJSONArray("benefits");
                        if (benefits != null && !benefits.isEmpty()) {
                            log.info("onConversationCompleted auto-grant detected, will refresh delivery");
                        }
                    }
                }
            }

            // 2. 主动查询资产
            log.info("onConversationCompleted triggering delivery refresh");
            // Runs whenever the status check allowed reporting, whatever the report's outcome, and
            // itself pushes the RETURN_WELFARE_DELIVERY reply to the view.
            getWelfareDelivery(project);
        } catch (Exception e) {
            log.error("onConversationCompleted failed: {}", e.getMessage());
        }
    }

    /**
     * Serializes the result with Jackson, so fastjson objects placed in its data travel as plain
     * maps and arrays; a serialization failure is logged and the view receives nothing.
     */
    private static void sendMessage(Project project, RuleOperateResult operateResult) {
        try {
            String jsonString = OBJECT_MAPPER.writeValueAsString(operateResult);
            // The two false flags are passed unchanged on every push from this class, including
            // the daily-claim echo above.
            ChatMessageManager.getInstance(project).sendChatMessage(jsonString, false, false);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize customModelResult to JSON", e);
        }
    }
}
