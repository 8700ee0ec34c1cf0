/*
 * Reacts to a "session.created" event by starting output for the new session. When the session
 * info carries a parentID, it first registers the session as a sub-session: it caches the parent
 * id, links parent to child in the kernel service's mapping, and sends a CREATE_SUB_AGENT message
 * to the chat view.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.CreateSubAgentVO;
import com.huawei.snap.chat.cache.ParentSessionIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话创建事件
 */
public class SessionCreatedEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(SessionCreatedEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes,
                            ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        // The properties object must be present; only info may be absent, and with no info nothing
        // is done.
        JSONObject part = jsonRes.getJSONObject("properties")
                .getJSONObject("info");
        String sessionId = jsonRes.getJSONObject("properties")
                .getString("sessionID");
        if (part != null && part.containsKey("parentID")) {
            String chatId = part.getString("id");
            String parentID = part.getString("parentID");
            // Keyed by the event's sessionID rather than the info id; the error handler later
            // removes this entry under the same sessionID.
            ParentSessionIdCache.getInstance().put(sessionId, parentID);
            log.info(
                    "main session id:{}, sub session id:{}",
                    parentID,
                    chatId
            );
            // The link is registered before the sub-agent payload is built, so the mapping already
            // holds it when the root id is looked up for the new child.
            kernelService.getSessionSubSessionMapping().putMapping(parentID, chatId);
            AgentMessage agentMessage = new AgentMessage();
            // 映射 CreateSubAgentVO
            CreateSubAgentVO agentMessagePayload = new CreateSubAgentVO();
            agentMessagePayload.setSelfSessionId(chatId);
            agentMessagePayload.setParentId(parentID);
            agentMessagePayload.setSessionId(kernelService.getRootMainSessionId(chatId));
            agentMessagePayload.setAssembledTitle(part.getString("title"));
            agentMessage.setPayload(agentMessagePayload);
            // The sender id here is the kernel's session id, not a created send id as in the other
            // handlers.
            agentMessage.setSendId(kernelService.getSessionId());
            agentMessage.setType(AgentMessageType.CREATE_SUB_AGENT.getType());
            chatMessageManager.sendCodeAgentMessageAndDone(JSONObject.toJSONString(agentMessage),
                    true, false);
        }
        // Runs for top-level sessions and sub-sessions alike, keyed by the new session's own id.
        if (part != null) {
            kernelService.startOutput(part.getString("id"));
        }
    }

    @Override
    public Set<String> getEventType() {
        return Set.of("session.created");
    }
}
