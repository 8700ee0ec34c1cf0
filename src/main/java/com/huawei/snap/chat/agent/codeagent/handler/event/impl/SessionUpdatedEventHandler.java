/*
 * Handles "session.updated" events. When properties.info contains a title key, it sends the chat
 * view an UPDATE_SESSION_TITLE message whose value is a JSON object holding chatId and title.
 * Events whose info has no title key send nothing. Unlike the other two session handlers, it does
 * not override getSessionId.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话更新事件处理器
 *
 * <p>处理事件类型: session.updated
 *
 */
public class SessionUpdatedEventHandler extends SessionEventHandler {
    /**
     * event type
     */
    static final String EVENT_TYPE = "session.updated";
    private static final Logger log = LoggerFactory.getLogger(SessionUpdatedEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager,
                           CodeAgentKernelService kernelService) {
        // 发送更新 session 的消息
        JSONObject part = jsonRes.getJSONObject("properties").getJSONObject("info");
        // containsKey is true even when title maps to null, so such an event still produces an
        // update message.
        if (part.containsKey("title")) {
            ChatMessage chatMessage = new ChatMessage();
            String title = part.getString("title");
            // chatId comes from the info object's id field, not from the event's sessionID. For
            // example, info {"id":"s1","title":"Fix bug"} yields a value with chatId s1 and title
            // Fix bug.
            String chatId = part.getString("id");
            Map<String, String> updateSessionMap = new HashMap<>();
            updateSessionMap.put("chatId", chatId);
            updateSessionMap.put("title", title);
            chatMessage.setType(ChatMessagePostType.UPDATE_SESSION_TITLE.getType());
            chatMessage.setValue(JSON.toJSONString(updateSessionMap));
            // This uses sendCodeAgentMessage, not the sendCodeAgentMessageAndDone used by the
            // other session handlers.
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        }
    }

    @Override
    public Set<String> getEventType() {
        return Set.of(EVENT_TYPE);
    }
}
