/*
 * Handles "session.status" events by forwarding the session's status to the webview as an agent
 * message-status payload. The payload carries the parent session, the root main session and the
 * event's own session, all resolved through the kernel service. preHandle is overridden to do
 * nothing, so only doHandle acts on the event. The message is logged through getWebViewLog and
 * then sent.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessageDoneVO;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话状态事件处理器
 *
 * <p>处理事件类型: session.status
 * <p>获取 session status, 发送 event
 */
public class SessionStatusEventHandler extends SessionEventHandler {
    /**
     * event type
     */
    static final String EVENT_TYPE = "session.status";
    private static final Logger log = LoggerFactory.getLogger(SessionStatusEventHandler.class);

    /**
     * This empty override replaces whatever the base class does before doHandle for this event
     * type.
     */
    @Override
    protected void preHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager,
                             CodeAgentKernelService kernelService) {
        // 不需要预处理
    }

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        // 发送 session status
        String sessionId = jsonRes.getJSONObject("properties").getString("sessionID");
        // 发送 webview
        AgentMessage agentMessage = new AgentMessage();
        AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
        // With three IDs, the receiver can tell the reporting session apart from its parent and
        // its root.
        agentMessageDoneVO.setParentId(kernelService.getParentSessionId(sessionId));
        agentMessageDoneVO.setSessionId(kernelService.getRootMainSessionId(sessionId));
        agentMessageDoneVO.setSelfSessionId(sessionId);
        // The status is read with get(...).toString(), so any JSON value, whether a string or a
        // nested object, is sent as text. A missing status throws NullPointerException here,
        // before anything is sent.
        agentMessageDoneVO.setStatus(jsonRes.getJSONObject("properties").get("status").toString());
        agentMessage.setPayload(agentMessageDoneVO);
        // The session-info and message-id handlers call getOrCreateSendId, but this one reads the
        // current send ID with getSendId.
        agentMessage.setSendId(kernelService.getSendId());
        agentMessage.setType(AgentMessageType.AGENT_MESSAGE_STATUS.getType());
        // The message is serialized twice, once for this log line through getWebViewLog and once
        // for sending.
        log.info("webview log SessionStatusEventHandler: {}",
            CodeAgentKernelService.getWebViewLog(JSON.toJSONString(agentMessage)));
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
    }

    @Override
    protected String getSessionId(JSONObject jsonObject) {
        return jsonObject.getJSONObject("properties").getString("sessionID");
    }

    @Override
    public Set<String> getEventType() {
        return Set.of(EVENT_TYPE);
    }
}
