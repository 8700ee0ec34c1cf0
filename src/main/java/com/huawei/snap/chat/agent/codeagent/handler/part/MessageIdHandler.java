/*
 * Handles "messageId" parts. Parts from a sub-session, meaning one that has a main-session
 * mapping, are logged and dropped. For any other session it sends the webview a user-message-info
 * message with the session and message IDs, then stores the message ID on the kernel service.
 * SessionInfoEventHandler later reads that stored ID through getMessageId and puts it in its
 * payload.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.UserMessageInfoVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message ID Part 处理器
 *
 */
public class MessageIdHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(MessageIdHandler.class);

    @Override
    public Set<String> getPartType() {
        // A new set holding only "messageId" is built on each call. PartHandler.supports tests
        // membership in it.
        return new HashSet<>(Arrays.asList("messageId"));
    }

    @Override
    protected void doHandle(JSONObject part,
                            ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        // 查询该 session 对应的主 session，存在则为子 session，忽略其用户消息
        String sessionID = part.getString("sessionID");
        // A non-null result means sessionID is registered as a sub-session of some main session.
        String MainSessionId = kernelService.getSessionSubSessionMapping().getMainSessionId(sessionID);
        if (MainSessionId != null) {
            log.error("sub session, ignore user message, mainId = {}, subId = {}", MainSessionId, sessionID);
            return;
        }

        // This ChatMessage is never sent; it is only serialized into the log line at the end.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.RETURN_USER_MESSAGE_INFO.getType());
        chatMessage.setAnswerId(part.getString("id"));
        chatMessage.setChatId(part.getString("sessionID"));
        chatMessage.setAgentId("CodeAgent");
        // 发送 webview
        UserMessageInfoVO userMessageInfoVO = new UserMessageInfoVO();
        userMessageInfoVO.setSessionId(part.getString("sessionID"));
        userMessageInfoVO.setMessageId(part.getString("id"));
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setPayload(userMessageInfoVO);
        agentMessage.setType(AgentMessageType.USER_MESSAGE_INFO.getType());
        // getOrCreateSendId supplies the send ID for the envelope.
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        // The ID is stored only after the webview message has been sent, and only for main
        // sessions, because sub-sessions returned earlier.
        kernelService.setMessageId(part.getString("id"));
        log.info("return User Message Info, {}", JSON.toJSONString(chatMessage));
    }
}
