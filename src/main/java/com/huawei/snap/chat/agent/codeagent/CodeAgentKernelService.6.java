package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.vo.AgentErrorVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessageDoneVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    private static final Map<String, String> SPEC_DIFF_STAGE_TITLE_EN = new HashMap<>() {
        {
            put("requirementDesign", "Requirement Generation");
            put("frameworkDesign", "Design Creation");
            put("taskDesign", "Task Planning");
            put("taskExecute", "Task Execution");
            put("", "Requirement Generation");
        }
    };


    private static final Map<String, String> SPEC_NEXT_STAGE = new HashMap<>() {
        {
            put("requirementDesign", "frameworkDesign");
            put("frameworkDesign", "taskDesign");
            put("taskDesign", "taskExecute");
            put("taskExecute", "");
            put("", "requirementDesign");
        }
    };

    // 所属项目
    Project project;

    private QuestionBodyData body = null;
    private String sessionId = "";

    private final Map<String, String> currentSpecModelMap = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> hasManuallyLightUpMap = new ConcurrentHashMap<>();

    private Map<String, Boolean> sessionStatus = new HashMap<>();
    private String sendId;
    private Map<String, String> queIdMap = new HashMap<>();

    // 规格模式下为用户问题追加下一阶段的流程提示词
    private void updateNextStagePrompt(JSONObject jsonObjectMessage, String sessionId) {
        // A missing isSpecModelChating flag is treated as false, so messages without it pass
        // through unchanged.
        boolean isSpecModelChating = (boolean) Optional
            .ofNullable(jsonObjectMessage.getBoolean("isSpecModelChating"))
            .orElse(false);
        if (!isSpecModelChating) {
            return;
        }

        // Only the Chinese locale picks the Chinese prompt; every other preferred language gets
        // the English one.
        String Language = I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);

        String messageType = jsonObjectMessage.getString("type");
        if (ChatMessageGetType.ADD_QUESTION.getType().equals(messageType)) {
            JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
            if (valueArray == null || valueArray.isEmpty()) {
                return;
            }
            // Only the first element of the value array is rewritten; later elements are left as
            // they are.
            JSONObject firstValue = (JSONObject)valueArray.get(0);
            if (firstValue == null) {
                return;
            }
            String type = firstValue.getString("type");
            JSONObject valueObj = firstValue.getJSONObject("value");
            // Only text entries get the stage prompt appended; other entry types are skipped.
            if (valueObj != null && Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");

                // The current stage is read per session, so two sessions can be in different spec
                // stages at once.
                String currentSpecModel = currentSpecModelMap.getOrDefault(sessionId, "");
                // Stage keys advance in a fixed cycle: "" -> requirementDesign -> frameworkDesign
                // -> taskDesign -> taskExecute -> "". A session with no recorded stage counts as
                // "", so its next stage is requirementDesign.
                String nextStage = SPEC_NEXT_STAGE.get(currentSpecModel);

                String cnSpecNextStagePrompt = "基于上述请求，请从以下流程中选择最合理的一个流程执行，记得将上一阶段生成文档的目录告诉下一个流程并要求其先读取上一阶段生成的文档(注意：除非请求中明确表达进入下一阶段，否则应谨慎选择进入下一阶段)：\n";
                cnSpecNextStagePrompt += "1. 如果我明确表示\"进入下一阶段\"，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get(nextStage)
                    + "进入下一阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage)
                    + "（若下一阶段为任务执行阶段，则根据生成的tasks.md开始执行编码任务；若此时发现tasks.md不存在或读取失败，则返回第三阶段：编码任务规划，并重新生成tasks.md，进行简要总结后呈现给用户并回复用户是否需要修改文档，注意：不要调用question工具，不要在没有回复用户是否需要修改文档的情况下就开始执行编码任务）\n";
                cnSpecNextStagePrompt += "2. 如果我要求\"重试\"或对当前文档提出修改意见，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get(currentSpecModel)
                    + "重新进入当前阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get(currentSpecModel)
                    + "\n";
                cnSpecNextStagePrompt += "3. 如果我提供了补充任务或新的任务，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get("requirementDesign")
                    + "进入第一阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get("requirementDesign")
                    + "\n";
                cnSpecNextStagePrompt += "4. 如果用户的请求不是代码研发任务，则不要回答该问题，而是通过问问题的形式向用户询问想实现什么研发任务。";

                String enSpecNextStagePrompt =
                    "Based on the above request, select the most reasonable process from the following processes. Remember to inform the next process of the directory of the documents generated in the previous phase and ask the next process to read the documents generated in the previous phase first. (Note: Unless the request clearly states to proceed to the next phase, Otherwise, you should carefully choose to proceed to the next stage: \n";
                enSpecNextStagePrompt += "1. If I clearly say \"to the next phase\", "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get(nextStage)
                    + "to the next phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)
                    + "(if the next phase is Task Execution, proceed with the coding tasks based on the generated tasks.md. If tasks.md is found to be non-existent or fails to be read, return to Phase 3: Task Planning, regenerate tasks.md, present a brief summary of tasks.md to the user, and ask whether the document needs modification. Note: Do not invoke the question tool, and do not proceed with the coding tasks without first responding to the user regarding whether the document requires modification.)\n";
                enSpecNextStagePrompt += "2. If I request a \"retry\" or make any suggestions for changes to the current document, "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get(currentSpecModel)
                    + "re-enter the current phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get(currentSpecModel)
                    + "\n";
                enSpecNextStagePrompt += "3. If I provide additional tasks or new tasks, "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get("requirementDesign")
                    + "back to the first phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get("requirementDesign")
                    + "\n";
                enSpecNextStagePrompt += "4. If the user's request is not a code development task, do not answer this question, but instead ask the user what development task they want to achieve.";

                String specNextStagePrompt = ChatLangOptions.CHINESE.getLocale().equals(Language) ?
                    cnSpecNextStagePrompt : enSpecNextStagePrompt;

                // The prompt is appended after the user's text on a new line. The same valueObj is
                // modified in place, so the caller's message carries the longer input.
                String specInput = oriInput + "\n" + specNextStagePrompt;
                valueObj.put("input", specInput);

                // The comparison uses oriInput, the text before the prompt was appended. Both
                // label languages are accepted with both prefixes, so a "next phase" button still
                // matches after the UI language changes. Example: at stage frameworkDesign, "to
                // the next phase: Task Planning" matches. An input that contains no text throws
                // here.
                if (oriInput.equals("进入下一阶段：" + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage)) ||
                    oriInput.equals("to the next phase: " + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)) ||
                    oriInput.equals("进入下一阶段：" + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)) ||
                    oriInput.equals("to the next phase: " + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage))) {
                    log.info("Manually light up {}", currentSpecModel);
                    // The flag is stored under the current stage, not the next one, marking that
                    // stage as manually completed by the user.
                    hasManuallyLightUpMap.computeIfAbsent(sessionId, k -> new HashMap<>()).put(currentSpecModel, true);
                    log.info("[SDD-Map] hasManuallyLightUpMap(inner).put: sessionId={}, specModel={}", sessionId, currentSpecModel);
                }
            }
        }
    }

    /**
     * 提交工具调用请求
     *
     * @param messageValue 消息值
     */
    public void submitToolCall(String messageValue) {
        // 不信任项目，不处理
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        log.info("active toolConfirm submitToolCall : {}", messageValue);
        // The network call runs on a pooled thread so the caller's thread is not blocked by the
        // HTTP round trip.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject messageObj = JSON.parseObject(messageValue);
                // The pending question id is consumed once. A second submit for the same
                // toolCallId finds nothing and builds a URL with an empty request id.
                String requestId = getRequestId(messageObj.getString("toolCallId"));
                String operation = messageObj.getString("operation");
                String sessionId = messageObj.getString("sessionId");
                if (StringUtils.isNotBlank(sessionId)) {
                    // Output is restarted before the reply is posted, so the webview is ready for
                    // content that the reply may trigger.
                    getInstance(project).startOutput(sessionId);
                }
                String url = getKernelServerAddress()
                        + String.format("/question/%s/reply?directory=%s",
                        requestId, project.getBasePath());
                Map<String, Object> request = new HashMap<>();
                JSONArray answers = new JSONArray();
                try {
                    // The kernel expects answers as an array of arrays. A value that does not
                    // parse as a JSON array is wrapped twice, for example "allow" becomes
                    // [["allow"]].
                    answers = JSON.parseArray(operation);
                } catch (Exception e) {
                    log.warn("submitToolCall is not array ! msg: {}", e.getMessage());
                    JSONArray operations = new JSONArray();
                    operations.add(operation);
                    answers.add(operations);
                }
                request.put("answers", answers);
                String response = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(request));
                log.info("submitToolCall response: {}", response);

                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                // The session is marked active only after a reply that was not rejected as
                // unauthorized.
                sessionStatus.put(sessionId, true);
            } catch (Exception e) {
                log.error("createSession error : ", e);
            }
        });
    }

    private String getRequestId(String id) {
        String requestId = queIdMap.get(id);
        // An empty mapped value is treated the same as a missing one and is not removed from the
        // map.
        if (StringUtils.isNotEmpty(requestId)) {
            queIdMap.remove(id);
            return requestId;
        }
        log.info("id not found : {}", id);
        return "";
    }

    /**
     * 查询自定义命令
     */
    public void queryCommands() {
        // 不信任项目，不处理
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String url = getKernelServerAddress() + String.format("/command?directory=%s", project.getBasePath());
                String response = OkHttpUtil.get(url, new HashMap<>(), null);

                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                log.error("command response {}", response);
                // The body is parsed only after the "Unauthorized" check, because that plain-text
                // reply would not parse as JSON.
                JSONArray commands = JSONArray.parseArray(response);
                JSONObject result = new JSONObject();
                result.put("type", ChatMessagePostType.RETURN_CUSTOM_COMMAND_LIST.getType());
                result.put("value", commands);
                ChatMessageManager.getInstance(project)
                        .sendCodeAgentMessage(JSON.toJSONString(result), false, false);
            } catch (Exception e) {
                log.error("query command error : {}", e.getMessage(), e);
            }
        });
    }

    public static void sendDoneMessage(ChatMessageManager chatMessageManager, String status, String sessionId) {
        log.info("发送【done】消息");
        ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
        respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
        // The done message carries an empty id and a fixed menu task. Only the status and the
        // session come from the caller.
        respDoneMessage.setId("");
        respDoneMessage.setChatId(sessionId);
        respDoneMessage.setMenuTask("plan-execute");
        respDoneMessage.setStatus(status);
        String respDoneMessageStr = JSON.toJSONString(respDoneMessage);
        log.info("webview log sendDoneMessage: {}", respDoneMessageStr);
        chatMessageManager.sendCodeAgentMessage(respDoneMessageStr, false, false);
    }

    public static void sendAbnormalityMessage(Project project, ChatMessageManager chatMessageManager) {
        // A null session id is replaced with "" before the default kernel-restart error is sent.
        String sessionId = getInstance(project).getSessionId() == null ? "" : getInstance(project).getSessionId();
        // The error text is placed inside a JSON template. A translated message that contains a
        // quote would make the JSON unparsable in the overload below.
        sendAbnormalityMessage(project, chatMessageManager, sessionId, String.format("{\"name\": \"UnknownError\",\"data\": {\"message\": \"%s\"}}", I18nBundle.message("kernel.server.restart")));
    }

    public void sendSubAgentDoneMessage(ChatMessageManager chatMessageManager, String selfSessionId, String parentId) {
        AgentMessage agentMessage = new AgentMessage();
        AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
        agentMessageDoneVO.setParentId(parentId);
        // The payload carries both the root main session and this sub-session, so the webview can
        // place the sub-agent's result under the right conversation.
        agentMessageDoneVO.setSessionId(getRootMainSessionId(selfSessionId));
        agentMessageDoneVO.setSelfSessionId(selfSessionId);
        agentMessageDoneVO.setStatus("completed");
        agentMessage.setPayload(agentMessageDoneVO);
        agentMessage.setSendId(sendId);
        agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
        String agentMessageStr = JSON.toJSONString(agentMessage);
        log.info("webview log sendSubAgentDoneMessage: {}", agentMessageStr);
        chatMessageManager.sendCodeAgentMessageAndDone(agentMessageStr, false, false);
    }

    public void notifyStartPromptTimer(ChatMessageManager chatMessageManager, String sessionId) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.START_PROMPT_TIMER.getType());
        chatMessage.setValue(sessionId);
        chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
    }

    public static void sendAbnormalityMessage(Project project, ChatMessageManager chatMessageManager, String sessionId, String errorMessage) {
        log.info("send Abnormality message");
        AgentMessage agentMessage = new AgentMessage();
        AgentErrorVO agentErrorVO = new AgentErrorVO();
        agentErrorVO.setSelfSessionId(sessionId == null ? "" : sessionId);
        // The root and parent lookups receive the raw sessionId, which may be null even though
        // selfSessionId is normalised to "".
        agentErrorVO.setSessionId(getInstance(project).getRootMainSessionId(sessionId));
        agentErrorVO.setParentId(getInstance(project).getParentSessionId(sessionId));
        agentErrorVO.setErrorInfo(JSONObject.parseObject(errorMessage));
        agentMessage.setSendId(getInstance(project).getSendId());
        agentMessage.setPayload(agentErrorVO);
        agentMessage.setType(AgentMessageType.REQUEST_ERROR_AGENT.getType());
        // Errors are sent through the "AndDone" path so that a failed request also ends the
        // webview's in-progress state.
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
    }

    /**
     * 获取权限策略
     */
    public void getSecurityPolicy() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // 构建全局权限URL
                String tempUrl = getKernelServerAddress() + "/permission/global";
                String response = OkHttpUtil.get(tempUrl, new HashMap<>(), null);
                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.RETURN_SECURITY_POLICY.getType());
                chatMessage.setValue(response);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("getSecurityPolicy error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 白名单操作
     */
    public void whiteListOperate(String messageValue) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONObject message = JSON.parseObject(messageValue);
                String action = message.getString("action");
                String url = getKernelServerAddress() + "/whitelist/global/white-list";
                String resp;
                // Only "query", in any case, reads the list. Every other action, including a
                // missing one, posts the whole incoming message to the same URL.
                if ("query".equalsIgnoreCase(action)) {
                    resp = OkHttpUtil.get(url, new HashMap<>(), null);

                    // 检测是否为认证失败消息
                    if ("Unauthorized".equals(resp)) {
                        log.error("Authentication failed: {}", resp);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", ChatMessageGetType.RETURN_WHITE_LIST.getType());
                    jsonObject.put("value", resp);
                    ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
                } else {
                    resp = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(message));

                    // 检测是否为认证失败消息
                    if ("Unauthorized".equals(resp)) {
                        log.error("Authentication failed: {}", resp);
                        return;
                    }
                }
                // Only the query path notifies the webview; a successful update is just logged.
                log.info("whiteListOperate resp : {}", resp);
            } catch (Exception e) {
                log.error("whiteListOperate error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 网络策略请求
     */
    public void networkPolicyOperate(String message, boolean isGetNetworkPolicy) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String url = getKernelServerAddress() + "/sandbox/network-policy";
                String resp;
                if (isGetNetworkPolicy) {
                    resp = OkHttpUtil.get(url, new HashMap<>(), null);
                } else {
                    JSONObject body = new JSONObject();
                    body.put("networkPolicy", message);
                    resp = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(body));
                }
                // 检测是否为认证失败消息
                if ("Unauthorized".equals(resp)) {
                    log.error("Authentication failed: {}", resp);
                    return;
                }

                log.info("networkPolicyRequest resp : {}", resp);
                JSONObject respJson = JSON.parseObject(resp);
                // An empty or null response body ends the call without telling the webview.
                if (ObjectUtils.isEmpty(respJson)) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_NETWORK_POLICY.getType());
                // 获取network-policy部分
                jsonObject.put("value", respJson.getString("policy"));
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
                // 接口调用成功，选中custom被用户记录下来时，出现自定义文档
                if (!isGetNetworkPolicy && "custom".equalsIgnoreCase(message)) {
                    JSONObject messageValue = new JSONObject();
                    messageValue.put("type", "SANDBOX_CUSTOM_CONFIG");
                    AgentService.getInstance(project).navigateToFile(JSONObject.toJSONString(messageValue));
                }
            } catch (Exception e) {
                log.error("networkPolicyRequest error : {}", e.getMessage(), e);
            }
        });
    }

}
