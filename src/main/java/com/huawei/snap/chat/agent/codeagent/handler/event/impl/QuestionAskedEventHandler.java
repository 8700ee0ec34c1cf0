/*
 * Turns a "question.asked" session event into a pending follow-up question in the chat view. The
 * handler first checks the event's properties for a non-empty questions array and a tool object.
 * It then merges the tool fields into the properties and records which question id belongs to the
 * tool call id. Next it alerts the user, builds a chat message holding a function-call output, and
 * sends an agent tool-call message carrying the same questions. Waiting on the session's output is
 * the last step, after the message has gone out.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentToolCallVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 问题询问事件处理器
 */
public class QuestionAskedEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(QuestionAskedEventHandler.class);

    /**
     * One name is used for both the model output and the tool-call payload, so the two records of
     * the same question match.
     */
    private static final String QUESTION_TOOL_NAME = "ask_followup_question";

    public QuestionAskedEventHandler() {
    }

    @Override
    protected void doHandle(JSONObject jsonObject,
                            ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        JSONObject part = jsonObject.getJSONObject("properties");
        JSONArray questions;
        // A missing properties object also lands in this catch, because calling getJSONArray on
        // null throws; either way the handler logs and returns without changing any state.
        try {
            questions = part.getJSONArray("questions");
        } catch (Exception e) {
            log.error("transportToolArgs : questions is invalid");
            return;
        }
        JSONObject toolMsg;
        toolMsg = part.getJSONObject("tool");
        // An empty questions array or a missing tool object stops the handler here, before the id
        // map or the chat view are touched.
        if (Objects.isNull(questions) || questions.isEmpty() || Objects.isNull(toolMsg)) {
            log.error("transportToolArgs : questions is null");
            return;
        }
        // Copies every tool field over the properties and replaces any key both share, so the
        // callID and messageID read below come from the tool object wherever it carries them.
        part.putAll(toolMsg);
        // 记录callid对应的queid
        log.info("question asked callId: {} queId: {}", part.getString("callID"),
                part.getString("id"));
        // Keyed by tool call id; a repeated call id replaces the earlier question id.
        kernelService.getQueIdMap().put(part.getString("callID"),
                part.getString("id"));
        JSONObject askFollowupQuestion = new JSONObject();
        askFollowupQuestion.put("questionsV2", questions);
        askFollowupQuestion.put("questionPending", true);
        ModelOutPut modelOutPut = new ModelOutPut();
        modelOutPut.setType("function_call");
        modelOutPut.setArguments(askFollowupQuestion);
        modelOutPut.setName(QUESTION_TOOL_NAME);
        modelOutPut.setId(part.getString("callID"));
        Project project = kernelService.getProject();
        // With no project the window state cannot be checked, so the in-app notification path is
        // taken.
        if (project != null
                && (chatMessageManager.isIdeaWindowMinimized(project)
                || chatMessageManager.isIdeWindowLostActive(project))) {
            chatMessageManager.showSystemNotification(
                    I18nBundle.message("notification.approve.content"));
        } else {
            chatMessageManager.sendNotifyAction(I18nBundle.message("notification.approve.content"));
        }
        ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager,
                List.of(modelOutPut));
        chatMessage.setAnswerId(part.getString("callID"));
        AgentToolCallVO agentToolCallVO = new AgentToolCallVO();
        agentToolCallVO.setToolCallId(part.getString("callID"));
        String currentSessionId = part.getString("sessionID");
        agentToolCallVO.setSelfSessionId(currentSessionId);
        // sessionId is the root of the session tree, while parentId below is the direct parent; a
        // top-level session has no parent entry and leaves parentId unset.
        agentToolCallVO.setSessionId(kernelService.getRootMainSessionId(currentSessionId));
        String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(currentSessionId);
        if (StringUtils.isNotEmpty(parentId)) {
            agentToolCallVO.setParentId(parentId);
        }
        agentToolCallVO.setMessageId(part.getString("messageID"));
        agentToolCallVO.setArguments(askFollowupQuestion);
        agentToolCallVO.setName(QUESTION_TOOL_NAME);
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setPayload(agentToolCallVO);
        agentMessage.setType(AgentMessageType.AGENT_TOOL_CALL.getType());
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        log.info("webview log QuestionAskedEventHandler: {}", JSON.toJSONString(agentMessage));
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        kernelService.waitOutput(part.getString("sessionID"));
    }

    @Override
    public Set<String> getEventType() {
        return Set.of("question.asked");
    }
}
