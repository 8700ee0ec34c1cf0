/*
 * Handles "message.part.updated" events by passing the event's part to a PartHandler chosen by the
 * part's type. When events are queued, a newer update replaces the last queued one if both
 * describe the same streamed item. That covers tool-request-delta parts with the same callID, and
 * running bash tool parts with the same callID that both carry metadata. Unlike the delta handler,
 * nothing is joined: the earlier event is dropped and only the latest state stays queued.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.part.PartHandler;
import com.huawei.snap.chat.agent.codeagent.handler.part.PartHandlerFactory;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.Set;
import java.util.concurrent.BlockingDeque;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePartUpdatedEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(MessagePartUpdatedEventHandler.class);

    private static final String TOOL_REQUEST_DELTA = "tool-request-delta";
    private static final String TOOL = "tool";
    private static final String BASH = "bash";

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        // Requires both properties and part to be present, since neither is checked for null
        // before use.
        JSONObject properties = jsonRes.getJSONObject("properties");
        JSONObject part = properties.getJSONObject("part");
        String partType = part.getString("type");

        PartHandler handler = PartHandlerFactory.getHandler(partType);
        // Part types with no registered handler are only logged and skipped.
        if (handler != null) {
            handler.handle(part, chatMessageManager, kernelService);
        } else {
            log.warn("handler type {} skip", partType);
        }
    }

    @Override
    public synchronized void addMessageQuene(CodeAgentKernelService kernelService, JSONObject jsonObject) {
        BlockingDeque<JSONObject> queue = kernelService.getAgentMessageQueue();

        if (queue.isEmpty()) {
            queue.addLast(jsonObject);
            return;
        }

        try {
            JSONObject lastMessage = queue.getLast();

            JSONObject lastPart = extractPart(lastMessage);
            JSONObject newPart = extractPart(jsonObject);
            // Events without a properties.part object are never merged and are simply appended.
            if (lastPart == null || newPart == null) {
                queue.addLast(jsonObject);
                return;
            }

            // 检查是否满足合并条件
            if (shouldMerge(lastPart, newPart)) {
                queue.removeLast();
            }

            // 总是添加新消息到末尾
            queue.addLast(jsonObject);
        } catch (Exception e) {
            log.error("Failed to add message to queue, error: ", e);
            // On any failure the new event is still queued, so updates are not lost to a parse
            // error.
            queue.addLast(jsonObject);
        }
    }

    private JSONObject extractPart(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject properties = jsonObject.getJSONObject("properties");
        if (properties == null) {
            return null;
        }
        return properties.getJSONObject("part");
    }

    /**
     * The first condition compares type and callID with case, and the second ignores case. Two
     * tool-request-delta parts that both lack a callID count as equal and merge, because two nulls
     * compare equal.
     */
    private boolean shouldMerge(JSONObject lastPart, JSONObject newPart) {
        String lastCallId = lastPart.getString("callID");
        String newCallId = newPart.getString("callID");
        String lastType = lastPart.getString("type");
        String newType = newPart.getString("type");

        // 条件1: 都是 tool-request-delta，callID 相同
        boolean isDeltaMerge = StringUtils.equals(lastType, TOOL_REQUEST_DELTA)
                && StringUtils.equals(newType, TOOL_REQUEST_DELTA)
                && StringUtils.equals(lastCallId, newCallId);
        if (isDeltaMerge) {
            return true;
        }

        // 条件2: 都是 bash 工具，callID 相同，且状态为 running
        String lastTool = lastPart.getString("tool");
        String newTool = newPart.getString("tool");
        JSONObject lastState = lastPart.getJSONObject("state");
        JSONObject newState = newPart.getJSONObject("state");

        // Without a state on both parts, the bash rule cannot hold.
        if (lastState == null || newState == null) {
            return false;
        }

        JSONObject lastMetadata = lastState.getJSONObject("metadata");
        JSONObject newMetadata = newState.getJSONObject("metadata");
        String lastStatus = lastState.getString("status");
        String newStatus = newState.getString("status");

        // Both statuses must be running. A later non-running update, such as a completed one, is
        // appended after the running one rather than replacing it, so the final state stays in the
        // queue.
        return StringUtils.equalsIgnoreCase(lastType, TOOL)
                && StringUtils.equalsIgnoreCase(newType, TOOL)
                && StringUtils.equalsIgnoreCase(lastTool, BASH)
                && StringUtils.equalsIgnoreCase(newTool, BASH)
                && StringUtils.equalsIgnoreCase(lastCallId, newCallId)
                && lastMetadata != null
                && newMetadata != null
                && StringUtils.equalsIgnoreCase(newStatus,"running")
                && StringUtils.equalsIgnoreCase(lastStatus,"running");
    }

    @Override
    public Set<String> getEventType() {
        // The event type string this handler is registered for.
        return Set.of("message.part.updated");
    }
}
