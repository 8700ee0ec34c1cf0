/*
 * Handles "session.info" events by turning the event's properties into an agent session-info
 * message for the webview, and by storing any hint text it carries. doHandle reads the session ID
 * and optional message from properties, resolves the root main session and current message ID
 * through the kernel service, and sends the payload under one send ID. When the message is not
 * blank, it is persisted against the user message ID cached for the root main session.
 * getEventType reports the single type this handler answers to, and getSessionId reads the same
 * properties.sessionID field.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentSessionInfoVO;
import com.huawei.snap.chat.cache.SessionMsgIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话信息事件处理器
 *
 */
public class SessionInfoEventHandler extends SessionEventHandler {
    /**
     * event type
     */
    static final String EVENT_TYPE = "session.info";
    private static final Logger log = LoggerFactory.getLogger(SessionInfoEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        JSONObject part = jsonRes.getJSONObject("properties");
        String sessionId = part.getString("sessionID");
        String desensitizeHint = part != null ? part.getString("message") : null;
        // getOrCreateSendId is called once so that the payload and the envelope carry the same
        // send ID.
        String sendId = kernelService.getOrCreateSendId();
        // 发送 webview
        AgentSessionInfoVO agentSessionInfoVO = new AgentSessionInfoVO();
        agentSessionInfoVO.setSelfSessionId(sessionId);
        // selfSessionId keeps the event's own session while sessionId carries the root resolved by
        // the kernel service, so the receiver gets both the originating session and its root.
        agentSessionInfoVO.setSessionId(kernelService.getRootMainSessionId(sessionId));
        // This message ID is the one MessageIdHandler stores on the kernel service when it handles
        // a messageId part.
        agentSessionInfoVO.setMessageId(kernelService.getMessageId());
        agentSessionInfoVO.setDesensitizeHint(desensitizeHint);
        agentSessionInfoVO.setSendId(sendId);
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setType(AgentMessageType.AGENT_SESSION_INFO.getType());
        agentMessage.setPayload(agentSessionInfoVO);
        agentMessage.setSendId(sendId);
        // The webview message goes out before the hint is persisted, so it is delivered even if
        // persisting throws.
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        // 持久化脱敏提示
        if (StringUtils.isNotBlank(desensitizeHint)) {
            String mainAgentSessionId = kernelService.getRootMainSessionId(sessionId);
            // The cached user message ID is looked up by the root main session, not by the event's
            // own session, while the hint is still persisted under the event's sessionId.
            String userMessageId = SessionMsgIdCache.getInstance().get(mainAgentSessionId);
            kernelService.persistDesensitizeHint(sessionId, userMessageId, desensitizeHint);
        }
        log.info("session info, session id: {}", sessionId);
    }

    @Override
    protected String getSessionId(JSONObject jsonObject) {
        // fastjson's getJSONObject returns null for an absent key, so an event without properties
        // throws NullPointerException here.
        return jsonObject.getJSONObject("properties").getString("sessionID");
    }

    @Override
    public Set<String> getEventType() {
        return Set.of(EVENT_TYPE);
    }
}
