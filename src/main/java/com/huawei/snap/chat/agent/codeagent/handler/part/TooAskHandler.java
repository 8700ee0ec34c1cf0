/*
 * Converts a permission-ask part into a toolCallAsk message for the front end. It removes
 * "blacklisted_" from the permission name and takes the call id from the nested tool object. A
 * sub-session id is mapped to its main session, so the message is addressed to the main chat while
 * parentId records that main session. Patterns, the always list and the optional metadata fields
 * are copied as they are. A temporary chat id is added when the static map holds one for the
 * resolved chat id.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles permission ask parts by forwarding a tool call ask message.
 */
public class TooAskHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(TooAskHandler.class);
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("asked"));
    }
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        String chatId = part.getString("sessionID");
        String toolName = part.getString("permission");
        // replaceAll removes every occurrence, not only a leading one; for example
        // "blacklisted_bash" becomes "bash".
        if(toolName.contains("blacklisted_")) {
            toolName = toolName.replaceAll("blacklisted_", "");
        }
        JSONObject tool = part.getJSONObject("tool");
        String id = part.getString("id");
        // The call id comes from the nested tool object, not from the part itself.
        String callID = tool.getString("callID");
        Map<String, Object> toolCallAsk = new HashMap<>();
        
        // Try to resolve main session ID from subSession mapping
        // If chatId is actually a subSession, use its mainSessionId
        String mainSessionId = kernelService.getSessionSubSessionMapping().getMainSessionId(chatId);
        // With no mapping, chatId stays the part's own session id and parentId is null.
        if (StringUtils.isNotEmpty(mainSessionId)) {
            chatId = mainSessionId;
        }
        toolCallAsk.put("type", "toolCallAsk");
        toolCallAsk.put("toolCallId", callID);
        toolCallAsk.put("toolName", toolName);
        toolCallAsk.put("id", id);
        toolCallAsk.put("patterns", part.getJSONArray("patterns"));
        toolCallAsk.put("always", part.getJSONArray("always"));
        // The main session resolved above from the original sub-session id, or null when none.
        toolCallAsk.put("parentId", mainSessionId);
        toolCallAsk.put("chatId", chatId);
        
        // Extract metadata information
        JSONObject metadata = part.getJSONObject("metadata");
        if (metadata != null) {
            // blackListed is passed as a JSON object, while warning and isDotDirectory are passed
            // as strings. Without metadata these keys are left out of the message rather than set
            // to null.
            toolCallAsk.put("blackListed", metadata.getJSONObject("blacklisted"));
            toolCallAsk.put("warning", metadata.getString("warning"));
            toolCallAsk.put("isDotDirectory", metadata.getString("isDotDirectory"));
        }
        // The lookup uses the resolved chat id, so for a sub-session it finds the main session's
        // temporary id.
        if(CodeAgentKernelService.getTemSessionIdMap().containsKey(chatId)) {
            toolCallAsk.put("tmpChatId", CodeAgentKernelService.getTemSessionIdMap().get(chatId));
        }
        chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(toolCallAsk), true, false);
        log.info("send permission ask message: {}", JSON.toJSONString(toolCallAsk));
    }
}
