/*
 * Runs the MCP tool calls listed in the request's taskParameters.tool_result array. It writes each
 * call's status and serialized content back into that array, shows the content in chat, and then
 * resubmits the updated request body to the model. One ExecutionHandle per project lives in a
 * static map and is shared with stopByProject. A stop from another thread sets the handle's flag,
 * which execute checks before each tool and again before the final send. Creating a new instance
 * clears that flag for the project.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.tool.mcp.NotificationMessageRouter;
import com.huawei.snap.chat.util.McpCommonUtil;
import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;

/**
 * mcp tool execution
 */
public class AskMcpTool implements com.huawei.snap.chat.tool.BashTool {
    private final static Logger log = LoggerFactory.getLogger(AskMcpTool.class);

    private final ServerManagementUtil serverManagementUtil;

    private final ExecutionHandle executionHandle;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Keyed by project; an entry leaves the map only through ExecutionHandle.stop.
     */
    private static final ConcurrentMap<Project, ExecutionHandle> runningTasks = new ConcurrentHashMap<>();

    private static class ExecutionHandle {
        /**
         * Set by stop and read by execute between tools. The atomic type lets a stop from another
         * thread become visible to the loop.
         */
        final AtomicBoolean stopped = new AtomicBoolean(false);
        volatile Disposable disposable;
        volatile String consumerId;

        /**
         * Sets the flag first so a running loop exits at its next check. It then disposes of any
         * live subscription, unregisters the temporary consumer if one is recorded, and drops the
         * map entry. A later constructor therefore gets a fresh handle, while the current instance
         * keeps this stopped one.
         */
        void stop(Project project) {
            stopped.set(true);
            if (this.disposable != null && !this.disposable.isDisposed()){
                this.disposable.dispose();
            }
            if (this.consumerId != null){
                NotificationMessageRouter.getInstance().unregisterTemporaryConsumer(this.consumerId, project);
            }
            runningTasks.remove(project);
        }

        /**
         * Clears the flag and the recorded subscription and consumer so the handle can be reused
         * for a new run.
         */
        void reset() {
            stopped.set(false);
            disposable = null;
            consumerId = null;
        }
    }

    public static void stopByProject(Project project) {
        ExecutionHandle handle = runningTasks.get(project);
        if (handle != null) {
            handle.stop(project);
        }
    }

    public AskMcpTool(Project project) {
        this.serverManagementUtil = new ServerManagementUtil();
        // Reuses the project's existing handle when there is one and resets it. A stop issued
        // before this constructor runs is therefore discarded.
        this.executionHandle = runningTasks.computeIfAbsent(project, p -> new ExecutionHandle());
        this.executionHandle.reset();
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("begin mcp tool execution");
        // These early returns happen before the tool flag is set, so an incomplete message leaves
        // the chat state unchanged.
        if (messageObj == null || project == null) {
            return;
        }

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        if (requestBody == null) {
            return;
        }

        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (taskParameters == null) {
            return;
        }

        // One dash-free UUID shared by every chat message that this execute call sends.
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONArray toolResultArray = taskParameters.getJSONArray("tool_result");
        if (toolResultArray == null || toolResultArray.isEmpty()) {
            return;
        }

        for (Object toolResultObj : toolResultArray) {
            // The stop flag is checked only between tools, so a tool call already blocked below
            // keeps running until it returns.
            if (executionHandle.stopped.get()) {
                return;
            }
            if (toolResultObj instanceof JSONObject toolResults) {
                JSONObject arguments = toolResults.getJSONObject("arguments");
                if (arguments == null) {
                    continue;
                }
                String status = toolResults.getString("status");
                String toolName = arguments.getString("tool_name");
                String serverId = arguments.getString("server_name");
                String mcpToolArguments = arguments.getString("arguments");
                // An entry missing the tool name, server name or arguments string is left
                // untouched, with no status or result written.
                if (toolName != null && serverId != null && mcpToolArguments != null) {
                    String result = "";
                    // Only entries whose status is "ok" are run. Any other status is rewritten as
                    // a rejection with an empty result.
                    if (Objects.equals(status, "ok")) {
                        List<McpSchema.Content> mcpToolResult;
                        try {
                            McpSchema.CallToolResult callToolResult = serverManagementUtil
                                .callMcpTool(project, serverId, toolName, mcpToolArguments)
                                .block();
                            if (callToolResult != null) {
                                mcpToolResult = callToolResult.content();
                            } else {
                                mcpToolResult = new ArrayList<>();
                                // A null call result becomes a one-item text content, so the chat
                                // and the model still receive an explanation.
                                mcpToolResult.add(new McpSchema.TextContent("call mcp tool " + toolName + " is empty"));
                            }
                        } catch (Exception e) {
                            log.error("call mcp tool {} failed due to: {}", toolName, e.getMessage());
                            mcpToolResult = new ArrayList<>();
                            // A failed call is reported the same way, as text content holding the
                            // exception message, rather than aborting the remaining tools.
                            mcpToolResult.add(new McpSchema.TextContent("call mcp tool " + toolName + " failed due to: "
                                + e.getMessage()));
                        }

                        try {
                            ChatMessage chatMessage = McpCommonUtil.buildMcpToolResultMessage(mcpToolResult,
                                requestBody, messageObj, id, "CodeAgent");
                            ChatMessageManager.getInstance(project).sendChatMessage(
                                    MAPPER.writeValueAsString(chatMessage), false, false);
                            // The content list is serialized with Jackson as the tool's result
                            // string. If serialization fails, the result stays empty.
                            result = MAPPER.writeValueAsString(mcpToolResult);
                            // When the first content item's text is itself a call_tool request,
                            // the result is replaced by whatever McpCommonUtil resolves for it.
                            if (isToolCall(result)) {
                                result = McpCommonUtil.getResultFromCallTool(messageObj, result, project);
                            }
                        } catch (JsonProcessingException e) {
                            log.error("mcp tool result parse failed due to {}", e.getMessage());
                        }
                    }
                    // Maps "ok" to the approve status and everything else to reject before the
                    // array is sent back.
                    toolResults.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus() :
                            StatusEnum.REJECT.getStatus());
                    toolResults.put("result", result);
                }
            }
        }

        // Unboxed from getBoolean, so diffViewPreview must be present in the message.
        boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
        requestBody.put("diffViewPreview", diffViewPreview);
        taskParameters.put("tool_result", toolResultArray);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("value", buildExecuteSuccessValue(messageObj));
        // Second stop check, so a stop that arrives during the last tool still suppresses the
        // model request.
        if (executionHandle.stopped.get()) {
            return;
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Example: [{"type":"text","text":"{\"call_tool\":\"x\"}"}] gives true. An empty array, a
     * missing or non-JSON text field, or an empty call_tool value throws or fails the check, and
     * any of these gives false.
     */
    private boolean isToolCall(String result) {
        if (StringUtils.isBlank(result)) {
            return false;
        }
        try {
            JSONArray resultArray = JSONArray.parseArray(result);
            JSONObject firstItem = resultArray.getJSONObject(0);
            String textContent = firstItem.getString("text");
            JSONObject textObj = JSONObject.parseObject(textContent);
            return !StringUtils.isEmpty(textObj.getString("call_tool"));
        } catch (Exception e) {
            log.info("Failed to parse the result.");
            return false;
        }
    }
}
