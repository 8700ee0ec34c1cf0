package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoning part handler.
 * Logs the reasoning text and tracks whether a message is still in its thinking phase.
 */
public class ReasoningPartHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(ReasoningPartHandler.class);
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("reasoning"));
    }
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.info(part.getString("text"));
        // Blank text marks the end of the reasoning stream
        String text = part.getString("text");
        // Null, empty or whitespace-only text all count as blank and mark the message as no longer
        // thinking.
        if (StringUtils.isBlank(text)) {
            // Keyed by messageID; a later reasoning part for the same message overwrites the
            // earlier flag.
            kernelService.getThinkingMap().put(part.getString("messageID"), false);
        } else {
            kernelService.getThinkingMap().put(part.getString("messageID"), true);
        }
    }
}
