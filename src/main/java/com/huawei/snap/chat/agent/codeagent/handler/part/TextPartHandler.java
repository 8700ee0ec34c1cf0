/*
 * Handles text parts. The text is always logged first, and blank text stops there. Text that ends
 * with the exact system-reminder closing tag followed by the initiator marker comment is wrapped
 * as a single output_text message and sent to the front end. Any other text is logged and not
 * forwarded.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text part handler.
 * Forwards only internally initiated text parts; other text is just logged.
 */
public class TextPartHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(TextPartHandler.class);
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("text"));
    }
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.info(part.getString("text"));
        String text = part.getString("text");
        if(StringUtils.isBlank(text)) {
            return;
        } else if(text.endsWith("</system-reminder>\n<!-- OMO_INTERNAL_INITIATOR -->")) {
            try {
                ModelOutPut modelOutPut = new ModelOutPut();
                modelOutPut.setType("output_text");
                modelOutPut.setText(part.getString("text"));
                ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, Arrays.asList(modelOutPut));
                // Marked as not a delta because the whole text is sent in one message.
                chatMessage.setIsDelta(false);
                chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                // Failures while building or sending are logged with the kernel session id and not
                // rethrown.
                log.error("Failed to call sendCodeAgentMessage - sessionId: {}, error: {}",
                    kernelService.getSessionId(), e.getMessage(), e);
            }
        }
    }

    private void commandDeal(CodeAgentKernelService kernelService, JSONObject part) {
        kernelService.sendCommandMessage(part);
    }

}
