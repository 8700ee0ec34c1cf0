package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.handler.citations.ReferenceHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.ClearToolCallAskV0;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.ExpertRules;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.tool.UseMcpTool;
import com.huawei.snap.dotting.DottingService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for interacting with the AI Agent kernel server
 */
public class CodeAgentKernelService {
    
    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);


    
    /**
     * Project this instance works for; used for HTTP headers, the kernel base directory, and
     * looking up the per-project managers and services.
     */
    Project project;

    private String sessionId = "";


    /**
     * Maps a kernel session ID to the temporary chat ID the webview knows it by. It is static and
     * concurrent, so it is shared by every project instance and may be read from pooled threads.
     */
    public static final Map<String, String> temSessionIdMap = new ConcurrentHashMap<>();

    /**
     * Persist desensitize hint to the extraInfo of a user message on the server.
     *
     * @param sessionId Session ID
     * @param messageId User message ID
     * @param hint Desensitization hint text
     */
    public void persistDesensitizeHint(String sessionId, String messageId, String hint) {
        // Runs on a pooled thread, so the blocking GET and the later PATCH never hold the caller's
        // thread. The caller gets no result, and every failure is only logged.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // First, get the current message to find existing extraInfo
                String getMessageUrl = getKernelServerAddress() + String.format("/cag/session/%s/message/%s", sessionId, messageId);
                Map<String, String> getHeaders = OkHttpUtil.getHeaders(project);
                Response getResponse = OkHttpUtil.getWithResponse(getMessageUrl, getHeaders, null);
                
                // The body is read before the status check, so the response stream is consumed on
                // both the success and the error path.
                String getResponseBody = getResponse.body().string();
                if (getResponse.code() != HttpStatusCode.SUCCESS.getCode()) {
                    log.error("persistDesensitizeHint get message failed, status code: {}", getResponse.code());
                    return;
                }
                
                JSONObject messageInfo = JSONObject.parseObject(getResponseBody);
                JSONObject info = messageInfo.getJSONObject("info");
                // Only patches a message that the server reports as belonging to this same
                // session. A missing "info" block or a different sessionID ends the task without
                // any request.
                if (info == null || !sessionId.equals(info.getString("sessionID"))) {
                    return;
                }
                
                // Handle non-user messages
                if (!"user".equals(info.getString("role"))) {
                    return;
                }
                
                // Parse existing extraInfo
                JSONObject extraInfo = new JSONObject();
                // The server may return extraInfo either as an object or as a JSON string. Both
                // forms are merged so the existing keys survive the PATCH. An unparsable string is
                // logged and replaced by an object holding only the hint.
                Object originalExtraInfo = info.get("extraInfo");
                if (originalExtraInfo instanceof JSONObject) {
                    // Works on a copy, so the parsed response object is not changed in place.
                    extraInfo = new JSONObject((JSONObject) originalExtraInfo);
                } else if (originalExtraInfo instanceof String && StringUtils.isNotBlank((String) originalExtraInfo)) {
                    try {
                        extraInfo = JSON.parseObject((String) originalExtraInfo);
                    } catch (Exception e) {
                        log.error("persistDesensitizeHint parse originalExtraInfo failed: {}", e.getMessage());
                    }
                }
                
                // Add desensitizeHint to extraInfo
                extraInfo.put("desensitizeHint", hint);
                
                // Update the message via PATCH API
                String patchUrl = getKernelServerAddress() + String.format("/cag/session/%s/message/%s/extra-info", sessionId, messageId);
                Map<String, String> patchHeaders = new HashMap<>();
                patchHeaders.put("Content-Type", "application/json");
                patchHeaders.put("User-Agent", "insomnia/11.1.0");
                
                // A status from SUCCESS up to but not including MULTIPLE_CHOICES counts as
                // persisted. Any other status is only logged and nothing is retried.
                OkHttpUtil.patchByFunc(patchUrl, patchHeaders, OkHttpUtil.getRequestBody(extraInfo), (body, code, msg) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("【AgentCore desensitize persisted】 session: {}, userMessageId: {}", sessionId, messageId);
                    } else {
                        log.error("【AgentCore desensitize persist failed】 session: {}, messageId: {}, code: {}, message: {}",
                                sessionId, messageId, code, msg);
                    }
                });
            } catch (Exception e) {
                log.error("【AgentCore desensitize persist failed】 session: {}, messageId: {}, error: {}", 
                        sessionId, messageId, e.getMessage(), e);
            }
        });
    }

    /**
     * If a widget answer was running and stopWidgetAnswer reports it stopped, nothing else is
     * done. Otherwise the kernel session is aborted before the local stream is shut down.
     */
    public void stopAnswerWithSessionId(boolean inline, String message) {
        if (ChatMessageService.getInstance().stopWidgetAnswer(project)) {
            return;
        }
        stopAgentAnswer(message);
        stopAnswerNext(inline, message);
    }

    /**
     * The message is expected to be JSON that carries the session under "chatId". An empty message
     * skips the abort altogether, and a parse error is only logged, so the local stop in
     * stopAnswerWithSessionId still runs.
     */
    private void stopAgentAnswer(String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        try {
            JSONObject value =  JSON.parseObject(message);
            String sessionId = value.getString("chatId");
            // Aborts the kernel session first, then tells the webview to clear any pending
            // tool-call confirmation for that session.
            abortSession(sessionId);
            clearToolCallAsk(sessionId);
        } catch (Exception e) {
            log.error("stopAgentAnswer  error", e);
        }
    }

    /**
     * Sends both the kernel session ID and the temporary chat ID mapped to it in temSessionIdMap.
     * If there is no mapping, the temporary ID is null.
     */
    public void clearToolCallAsk(String chatId) {
        log.info("clearToolCallAsk by sessionId:{}",chatId);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setChatId(chatId);
        chatMessage.setTmpChatId(temSessionIdMap.get(chatId));

        ClearToolCallAskV0 clearToolCallAskV0 = new ClearToolCallAskV0();
        clearToolCallAskV0.setSessionId(chatId);

        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setSendId(getInstance(project).getOrCreateSendId());
        agentMessage.setPayload(clearToolCallAskV0);
        agentMessage.setType(AgentMessageType.CLEAR_TOOL_CALL_ASK.getType());

        ChatMessageManager.getInstance(project).sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage),false,false);
        
    }

    /**
     * Public variant without a message: it always reports dottingStop, because there is no agentId
     * to tell agent sessions apart.
     */
    public void stopAnswerNext(boolean inline) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // The manager is marked done and its message finished before the HTTP call is cancelled,
        // so a cancelled stream sees a completed message.
        chatMessageManager.setDone(true);
        chatMessageManager.doneTheMessage();
        Call call = chatMessageManager.getCall();
        if (call != null) {
            call.cancel();
        }
        DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), inline);
        UseMcpTool.stopByProject(project);

        CodeAgentService.getInstance(project).stopAnswer();
    }
    /**
     * Same teardown as the public stopAnswerNext(boolean), except that dottingStop is skipped for
     * code-agent sessions.
     */
    private void stopAnswerNext(boolean inline, String message) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.setDone(true);
        chatMessageManager.doneTheMessage();
        Call call = chatMessageManager.getCall();
        if (call != null) {
            call.cancel();
        }

        // 获取 agentId
        String agentId = "";
        try {
            // If the message is empty, invalid or has no "agentId", agentId stays "". The
            // non-agent dotting path is then decided by isCodeAgent for that empty value.
            JSONObject msgObj = JSONObject.parseObject(message);
            agentId = msgObj.containsKey("agentId") ? msgObj.getString("agentId") : "";
        } catch (Exception e) {
            agentId = "";
            log.error("parse messageValue error");
        }

        // 如果不是 agent 会话，才执行普通问答的 dotting
        if (!AgentUtil.isCodeAgent(agentId)) {
                DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), inline);
            }
        
        UseMcpTool.stopByProject(project);

        CodeAgentService.getInstance(project).stopAnswer();
    }
    /**
     * Call AI agent kernel with question and parameters
     */
    public void callAgentKernel(@NotNull String raw, String agentId, QuestionBodyData body, boolean inline, long index, ChatMessageManager chatMessageManager,
                                ChatInStreamParameters chatInStreamParameters, String agentBaseUrl,@NotNull Map<String, Object> taskParameters,String sessionId) {
        // Output for this session starts and delivery acknowledgement is switched on before any
        // request is sent.
        getInstance(project).startOutput(sessionId);
        getInstance(project).setDeliveryAck(true);

        if (AgentUtil.isCustomAgent(agentId)) {
            OtlpService.instance(sessionId).updateAgentType("agent-custom");
        } else {
            OtlpService.instance(sessionId).updateAgentType("agent-general");
        }


        log.info("sendAgentMessageQueue callAgentKernel: {}", true);
        OtlpContext userPromptContext = OtlpService.instance(sessionId).getUserPrompt();
        String promptId = userPromptContext.getTraceId();
        String spanId = userPromptContext.getSpanId();
        String functionType = OtlpService.instance(sessionId).getCurAgentFunction();
        boolean collectData = PrivacyService.isPrivacyCollectData();
        // The question text goes to telemetry only when privacy data collection is enabled.
        // Otherwise an empty prompt is reported, while the prompt length still comes from raw.
        String prompt = collectData ? body.getQuestion() : "";

        String finalPrompt = prompt;

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            asyncUserPrompt(userPromptContext, finalPrompt, raw, functionType, promptId,sessionId);
        });

        // project.getBasePath() is inserted into the query without URL encoding.
        String url = getKernelServerAddress() + String.format("/session/%s/prompt_async?directory=%s", sessionId, project.getBasePath());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "insomnia/11.1.0");
        headers.put("x-snap-traceid", promptId);
        headers.put("x-ot-trace-id", promptId);
        headers.put("x-ot-span-id", spanId);
        headers.put("x-ot-function", functionType);
        headers.put("x-ot-client-type", "JetBrains");
        headers.put("x-ot-client-version", PluginInfoUtils.getIdeaVersion());
        //private model header
        
        try {
            // The cast sits inside try because "maas_type" may not be a String. A
            // ClassCastException only skips the header and is logged.
            String maasType = (String) taskParameters.get("maas_type");
            if (maasType != null && !maasType.isEmpty()) {
                headers.put("maas_type", maasType);
            }
        } catch (Exception e) {
            log.error("maas_type error: {}", e.getMessage());
        }
        if (taskParameters.containsKey("modelName")) {
            // The model name is URL encoded because header values must be plain ASCII. For example
            // "my model" is sent as "my+model".
            headers.put("x-ot-model-name", URLEncoder.encode(taskParameters.get("modelName").toString(), StandardCharsets.UTF_8));
        }
        log.info("prompt_async x-ot-trace-id: {}, {}", promptId, spanId);

        // The default provider is "inferhub-provider". The model ID is formatted straight into the
        // JSON text, so it must not contain quotes.
        String bodyStr = String.format("{\"model\":{\"modelID\":\"%s\",\"providerID\":\"inferhub-provider\"}}", chatInStreamParameters.body.getModelId());
        JSONObject jsonBodyObject = JSONObject.parseObject(bodyStr);
        try {
            // If "isCustomModel" is missing, unboxing null throws. This is caught and logged, and
            // the default provider is kept. A providerID is applied only for custom models.
            boolean isCustomModel = (Boolean) taskParameters.get("isCustomModel");
            if (isCustomModel) {
                JSONObject model = jsonBodyObject.getJSONObject("model");
                if (model != null) {
                    Object providerID = taskParameters.get("providerID");
                    if (providerID != null) {
                        model.put("providerID", providerID);
                    }
                }
            }
        } catch (Exception e) {
            log.error("isCustomModel error: {}", e.getMessage());
        }

        //参数处理
        ReferenceHandler referenceHandler = new ReferenceHandler();
        JSONArray parts = referenceHandler.handleReference(body.getMessages(), taskParameters);
        // Picture contexts are added as extra "file" parts after the reference parts returned by
        // ReferenceHandler.
        JSONArray referencedArray = JSON.parseArray(JSON.toJSONString(body.getTaskParameters().get("contexts"))) ;
        if (referencedArray != null && !referencedArray.isEmpty()) {
            // 图片消息
            for (int i = 0; i < referencedArray.size(); i++) {
                JSONObject param = new JSONObject();
                JSONObject referencedObj = referencedArray.getJSONObject(i);
                if ("picture".equals(referencedObj.getString("type"))) {
                    param.put("type", "file");
                    String name = referencedObj.getString("name");
                    // The MIME subtype is taken from the text after the first dot. For example
                    // "shot.png" gives "image/png", but "a.b.png" gives "image/b.png", and a name
                    // without a dot gives the whole name.
                    String prefix = name.substring(name.indexOf(".") + 1);
                    param.put("mime", "image/" + prefix);
                    param.put("url", referencedObj.getString("content"));
                    param.put("filename", referencedObj.getString("name"));
                    JSONObject innerTextObj = new JSONObject();
                    innerTextObj.put("type", "file");
                    innerTextObj.put("path", referencedObj.getString("absolutePath"));
                    JSONObject textObj = new JSONObject();
                    textObj.put("value", "");
                    textObj.put("start", 0);
                    textObj.put("end", 0);
                    innerTextObj.put("text", textObj);
                    param.put("source", innerTextObj);
                    parts.add(param);
                    log.info(" Image messaging done ");
                }
            }
        }

        //变量称赋值
        jsonBodyObject.put("variant",Objects.toString(taskParameters.getOrDefault("variant", ""),""));
        jsonBodyObject.put("parts", parts);
        jsonBodyObject.put("rules", getAllRules(taskParameters));
        // Agent precedence: "build" by default, then an OMO_AGENT_MAP entry, then agentName for a
        // custom agent. The last match wins.
        jsonBodyObject.put("agent", "build");
        if (AgentUtil.OMO_AGENT_MAP.containsKey(agentId)) {
            jsonBodyObject.put("agent", AgentUtil.OMO_AGENT_MAP.get(agentId));
        }
        if (AgentUtil.isCustomAgent(agentId) && taskParameters.containsKey("agentName")) {
            jsonBodyObject.put("agent", taskParameters.get("agentName"));
        }

        //生成应答过程中保存必要的变量
        getInstance(project).setBody(body);
        getInstance(project).getChatInStreamParameters().put(sessionId, chatInStreamParameters);


        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(chatInStreamParameters.traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());


        JSONArray referencedObj = JSON.parseArray(JSON.toJSONString(body.getTaskParameters().get("contexts")));
        notifyStartPromptTimer(chatMessageManager, sessionId);

        // When the first context is of type "command", the command endpoint is called instead of
        // prompt_async. No time details are recorded, and no clear-free-text message is sent.
        if (referencedObj != null && !referencedObj.isEmpty() && Objects.equals(referencedObj.getJSONObject(0).getString("type"), "command")) {
            // 执行 command 逻辑
            try {
                    String commandEndpoint = String.format("/session/%s/command?directory=%s", sessionId, project.getBasePath());
                    String commandUri = getKernelServerAddress() + commandEndpoint;
                    
                    JSONObject requestBody = new JSONObject();
                    JSONArray jsonArray = JSONArray.parseArray(raw);
                    if (!jsonArray.isEmpty()) {
                        // Arguments come from the "input" field of the first raw element's
                        // "value". An empty raw array sends "" instead.
                        requestBody.put("arguments", JSONArray.parseArray(raw).getJSONObject(0).getJSONObject("value").getString("input"));
                    } else {
                        requestBody.put("arguments", "");
                    }
                    // The command endpoint takes the model as one "provider/modelId" string. For
                    // example "inferhub-provider/m1" when no providerID is given.
                    requestBody.put("model", (taskParameters.containsKey("providerID") ? (String) taskParameters.get("providerID") : "inferhub-provider") + "/" + chatInStreamParameters.body.getModelId());
                    requestBody.put("command", referencedObj.getJSONObject(0).getString("name"));
                    requestBody.put("variant",Objects.toString(taskParameters.getOrDefault("variant", ""),""));
                    // The structured model object is removed so the putAll below does not
                    // overwrite the string form. putAll still overwrites "variant" and any
                    // matching keys with the prompt body's values.
                    jsonBodyObject.remove("model");
                    requestBody.putAll(jsonBodyObject);
                    
                    if (AgentUtil.OMO_AGENT_MAP.containsKey(agentId)) {
                        requestBody.put("agent", AgentUtil.OMO_AGENT_MAP.get(agentId));
                    }
                    // The command request sends only the maas_type header, without the trace or
                    // client headers used for prompt_async.
                    Map<String, String> commandHeaders = new HashMap<>();
                    try {
                        String maasType = (String) taskParameters.get("maas_type");
                        if (maasType != null && !maasType.isEmpty()) {
                            commandHeaders.put("maas_type", maasType);
                        }
                    } catch (Exception e) {
                        log.error("maas_type error: {}", e.getMessage());
                    }
                    OkHttpUtil.postByFuncWithReturn(commandUri, commandHeaders, OkHttpUtil.getRequestBody(requestBody),
                            (body1, status, msg) -> {
                                if (HttpStatusCode.ACCESS_DENIED.getCode() == status) {
                                    log.error("Authentication failed: {}", body1);
                                } else {
                                    log.info("callAgentKernel response code: {}, msg: {}", status, msg);
                                }
                            });
            } catch (Exception e) {
                errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                log.error("exec command failed, reason:", e);
            }

        } else {
            // Only the first prompt of a session records its start time. Later prompts keep the
            // existing entry.
            if (Objects.isNull(getMessageTimeDetailsMap().get(sessionId))){
                MessageTimeDetails messageTimeDetails = new MessageTimeDetails();
                messageTimeDetails.setStartTime(System.currentTimeMillis());
                getMessageTimeDetailsMap().put(sessionId,messageTimeDetails);
            }
            try {
                OkHttpUtil.postByFuncWithReturn(url, headers, OkHttpUtil.getRequestBody(jsonBodyObject),
                        (okhttpBody, status, msg) -> {
                            if (status >= HttpStatusCode.SUCCESS.getCode() && status < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                // A 2xx response only acknowledges the async submission. The
                                // webview is told to refresh its history, and the answer itself
                                // arrives by another route.
                                chatMessageManager.sendChatHistoryListByAgent(new JSONObject());
                                log.info("request prompt_async success");
                            } else {
                                // A non-JSON error body makes parseObject throw inside this
                                // callback, before any user notification is sent.
                                String responseMessage = okhttpBody.string();
                                log.error("Response from {}: code = {}, body = {}", url, status,
                                        JSONObject.toJSONString(JSONObject.parseObject(responseMessage), true));

                                if (status == HttpStatusCode.ACCESS_DENIED.getCode()) {
                                    // Authentication failure
                                    chatMessageManager.showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), "plan-execute");

                                } else if (status == HttpStatusCode.LIMITED_REQUEST.getCode()) {
                                    // Rate limiting
                                    chatMessageManager.notificationErrorMessage(TsBotServiceUtil.getNewTraceId(),
                                            ChatI18nBundle.message("request.limit"), raw, false, "plan-execute");

                                } else if (status == HttpStatusCode.REQUEST_CANCEL.getCode() || status == HttpStatusCode.INTERNAL_SERVER_ERROR.getCode()) {
                                    // Server error - try to parse actual error message from response
                                    QuestionBodyData questionBodyData = new QuestionBodyData();
                                    questionBodyData.setTask("plan-execute");
                                    questionBodyData.setAgentId(chatMessageManager.getMyAgentId());
                                    errorInfoModel.setTraceId(TsBotServiceUtil.getNewTraceId());
                                    // Try to extract error message from server response
                                    String serverErrorMsg = parseServerErrorMessage(responseMessage);
                                    errorInfoModel.setErrorMsg(StringUtils.isNotEmpty(serverErrorMsg) ? serverErrorMsg : ChatI18nBundle.message("chat.server.connect.fail"));
                                    chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, questionBodyData);

                                } else {
                                    // Other network or unknown error
                                    errorInfoModel.setTraceId(TsBotServiceUtil.getNewTraceId());
                                    errorInfoModel.setErrorMsg("Connection failed. If the issue persists, please check your network connection or VPN settings.");
                                    chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                                }
                            }
                        });
            } catch (Exception e) {
                // Direct request error
                errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
                errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                log.error("generateAnswer exception. ", e);
                // 上报用户提问异常结束事件
                AttributesBuilder detailSb = Attributes.builder().put("approval_type", "broken");
                detailSb.put("service.function", OtlpService.instance(project).getCurAgentFunction());
                OtlpService.instance(sessionId).userPromptFinish("user_prompt_finish", detailSb);

            }

            // Runs after the request call whether it succeeded or threw, to clear the pending
            // free-text state for this session.
            JSONObject clearFreeTextObj = new JSONObject();
            clearFreeTextObj.put("type", "clearAddFreeTextPending");
            clearFreeTextObj.put("sessionId", sessionId);
            clearFreeTextObj.put("selfSessionId", sessionId);
            ChatMessageManager.getInstance(project).sendChatMessage(JSONObject.toJSONString(clearFreeTextObj), false, false);
        }
    }

    private void asyncUserPrompt(OtlpContext userPromptContext, String finalPrompt, String raw, String functionType, String promptId,String sessionId) {
        // The prompt is masked before export. prompt_length is the raw payload length, not the
        // length of the masked or possibly empty prompt.
        AttributesBuilder detailSb = Attributes.builder()
                .put("prompt", AgentUtil.maskSensitiveInfo(finalPrompt))
                .put("prompt_length", raw.length())
                .put("auth_type", "oauth")
                .put("service.function", functionType)
                .put("prompt_id", promptId)
                .put("ide_type", "jetbrains");
        userPromptContext.attributes(detailSb);
        // log user prompt
        OtlpService.instance(sessionId).userPrompt("user_prompt", userPromptContext);
    }

    /**
     * Parse error message from server response
     * Server response format: {"data":{"issues":[{"message":"..."}]}} or {"error":"..."}
     */
    private String parseServerErrorMessage(String responseBody) {
        // Returns the first non-empty value, in this order: data.issues[0].message, then error,
        // then detail.message. It returns null when none is found or the body cannot be parsed.
        try {
            JSONObject jsonObject = JSONObject.parseObject(responseBody);

            // Priority 1: Try to get issues[0].message
            JSONObject data = jsonObject.getJSONObject("data");
            if (data != null) {
                JSONArray issues = data.getJSONArray("issues");
                if (issues != null && !issues.isEmpty()) {
                    JSONObject firstIssue = issues.getJSONObject(0);
                    String message = firstIssue.getString("message");
                    if (StringUtils.isNotEmpty(message)) {
                        return message;
                    }
                }
            }

            // Priority 2: Try to get error field
            String error = jsonObject.getString("error");
            if (StringUtils.isNotEmpty(error)) {
                return error;
            }

            // Priority 3: Try to get detail.message (some formats)
            JSONObject detail = jsonObject.getJSONObject("detail");
            if (detail != null) {
                String detailMessage = detail.getString("message");
                if (StringUtils.isNotEmpty(detailMessage)) {
                    return detailMessage;
                }
            }

            return null;
        } catch (Exception e) {
            log.warn("Failed to parse server error message: {}", responseBody);
            return null;
        }
    }



    /**
     * Inserts toAdd right after the first match. For example ("abcb", "b", "X") gives "abXcb". If
     * the target is absent, original is returned unchanged.
     */
    public String insertAfterFirstOccurrence(String original, String target, String toAdd) {
        int index = original.indexOf(target);
        if (index != -1) {
            StringBuilder sb = new StringBuilder(original);
            sb.insert(index + target.length(), toAdd);
            return sb.toString();
        }
        return original;
    }

    /**
     * The expert_rules entries must already be ExpertRules instances; otherwise the cast throws.
     * Each one gets its name as its id, in place.
     */
    private Object getAllRules(@NotNull Map<String, Object> taskParameters){
        JSONArray expertRules = new JSONArray();
        if (taskParameters.get("expert_rules") != null){
            JSONArray srcExpertRules = (JSONArray) taskParameters.get("expert_rules");
            for (int i = 0; i < srcExpertRules.size(); i++) {
                ExpertRules item = (ExpertRules) srcExpertRules.get(i);
                item.setId(item.getName());
            }
            expertRules.addAll(srcExpertRules);
        }
        if (taskParameters.get("contexts") != null){
            JSONArray contexts = (JSONArray) taskParameters.get("contexts");
            for (Object context : contexts){
                // Every context gets its name set as its id, changing the caller's map in place,
                // but only those of type "expert rules" are added to the result.
                JSONObject jsonObContext = (JSONObject) context;
                jsonObContext.put("id",jsonObContext.getString("name"));
                if ("expert rules".equals(jsonObContext.getString("type"))){
                    expertRules.add(context);
                }
            }
        }
        return expertRules;
    }

}
