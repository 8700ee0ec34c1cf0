/*
 * Handles a step-start part by sending a create-session agent message with
 * sendCodeAgentMessageAndDone. The message carries the part's session id and the send id from the
 * kernel service. Before sending, it builds a chat-id info message that holds the session id and
 * the temporary chat id added by setTmpChatId, and writes it to the log. Any failure is caught and
 * logged.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.CreateSessionVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step start part handler.
 * Logs the step information and sends a create-session message.
 */
public class StepStartPartHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(StepStartPartHandler.class);
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        try {
            String sessionID = part.getString("sessionID");
            String messageID = part.getString("messageID");
            
            // Both ids must be present. A part missing either one is logged in full and nothing is
            // sent; empty strings still pass this check.
            if (sessionID == null || messageID == null) {
                log.warn("StepStartPartHandler, part={}", part.toJSONString());
                return;
            }

            ChatMessage chatMessage = new ChatMessage();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatId", sessionID);
            // setTmpChatId adds the temporary chat id to the same JSON object, next to chatId.
            CodeAgentKernelService.setTmpChatId(jsonObject, sessionID);

            chatMessage.setType(ChatMessagePostType.SEND_CHAT_ID_INFO.getType());
            chatMessage.setValue(jsonObject.toJSONString());
            log.info("StepStartPartHandler: sessionID={}, messageID={}", sessionID, messageID);
            log.info("webview log StepStartPartHandler: {}", JSON.toJSONString(chatMessage));

            CreateSessionVO createSessionVO = new CreateSessionVO();
            createSessionVO.setSessionId(sessionID);
            AgentMessage agentMessage = new AgentMessage();
            agentMessage.setPayload(createSessionVO);
            agentMessage.setType(AgentMessageType.CREATE_SESSION.getType());
            agentMessage.setSendId(kernelService.getOrCreateSendId());
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage),false ,false);
        } catch (Exception e) {
            // Any exception, including one from sending, is caught here, so a failed step start
            // never reaches the caller.
            log.error("StepStartPartHandler: ", e);
        }
    }
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("step-start"));
    }
}
