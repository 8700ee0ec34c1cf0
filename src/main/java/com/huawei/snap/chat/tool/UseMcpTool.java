/*
 * Runs MCP tool calls requested through the chat, shows their output as chat messages, and passes
 * the results back in a model request. For a core code agent, executeStreamTool starts one call
 * asynchronously and registers a temporary notification consumer. That consumer turns streamed
 * workflow logs into cumulative progress messages, and processFinalResult posts the final output
 * and sends the model request. Other agents go through execute, which blocks on each approved
 * entry of tool_result, posts its output, reshapes Dify-style results, and writes status and
 * result back into the entry before one model request. A static per-project ExecutionHandle in
 * runningTasks carries the stop flag, subscription and consumer id; stopByProject tears these
 * down.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.tool.mcp.CloudCoreWorkflow;
import com.huawei.snap.chat.tool.mcp.DifyWorkflow;
import com.huawei.snap.chat.tool.mcp.McpArgumentsPreprocess;
import com.huawei.snap.chat.tool.mcp.NotificationMessageRouter;
import com.huawei.snap.chat.util.McpCommonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import io.modelcontextprotocol.spec.McpSchema;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/**
 * Executor of use mcp server tool.
 */
public class UseMcpTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(UseMcpTool.class);
    private final Project project;
    /**
     * Gson and this map type turn the inner arguments string of a streamed call into a Map<String,
     * Object> before it is re-serialized for preprocessing.
     */
    private Gson gson = new Gson();
    private Type type = new TypeToken<Map<String, Object>>() {
    }.getType();
    private final ServerManagementUtil serverManagementUtil = new ServerManagementUtil();
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Holds one handle per project, shared by every UseMcpTool instance of that project; stop
     * removes the entry, so the next constructor creates a fresh handle.
     */
    private static final ConcurrentMap<Project, ExecutionHandle> runningTasks = new ConcurrentHashMap<>();
    
    private static class ExecutionHandle {
        /**
         * Checked by the stream consumer and the success callback, so output arriving after a stop
         * is dropped rather than shown or sent to the model.
         */
        final AtomicBoolean stopped = new AtomicBoolean(false);
        volatile Disposable disposable;
        volatile String consumerId;


        /**
         * Sets the flag before disposing, so a callback already running sees the stop and skips
         * sending. It also unregisters the consumer and removes itself from runningTasks.
         */
        void stop(Project project) {
            stopped.set(true);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            if (consumerId != null) {
                NotificationMessageRouter.getInstance().unregisterTemporaryConsumer(consumerId, project);
            }
            runningTasks.remove(project);
        }

        /**
         * Clears a previous stop so a reused handle lets the next call's output through.
         */
        void reset() {
            stopped.set(false);
            disposable = null;
            consumerId = null;
        }
    }

    /**
     * Does nothing when the project has no registered handle.
     */
    public static void stopByProject(Project project) {
        ExecutionHandle handle = runningTasks.get(project);
        if (handle != null) handle.stop(project);
    }

    public UseMcpTool(Project project){
        this.project = project;
        // Reuses an existing handle for the project and resets it, so creating a tool clears any
        // earlier stop for that project.
        ExecutionHandle handle = runningTasks.computeIfAbsent(project, p -> new ExecutionHandle());
        handle.reset();
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("begin mcp tool execution");
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        ChatMessageManager.getInstance(project).setToolFlag(true);

        String agentId = requestBody.getString("agentId");
        // The core code agent path is asynchronous; this method returns before the tool finishes.
        if (AgentUtil.isCoreCodeAgent(agentId)) {
            executeStreamTool(messageObj, requestBody);
            return;
        }

        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // Without taskParameters nothing is executed and no model request is sent.
        if (taskParameters == null) {
            return;
        }

        // One id is shared by the result messages of every entry in this request.
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONArray toolResultArray = taskParameters.getJSONArray("tool_result");
        // Entries that are not JSON objects are left untouched in the array.
        for (Object toolResultObj : toolResultArray) {
            if (toolResultObj instanceof JSONObject) {
                JSONObject toolResults = (JSONObject) toolResultObj;
                JSONObject arguments = toolResults.getJSONObject("arguments");
                String status = toolResults.getString("status");
                String toolName = arguments.getString("tool_name");
                String serverId = arguments.getString("server_name");
                String mcpToolArguments = arguments.getString("arguments");
                List<McpSchema.Content> mcpToolResult;
                // Stays empty for rejected entries and when serializing the result fails.
                String result = "";


                // Only status "ok" runs the tool; block() waits for the call on this thread.
                if (Objects.equals(status, "ok")) {
                    try {
                        McpSchema.CallToolResult callToolResult = serverManagementUtil.callMcpTool(project, serverId, toolName, mcpToolArguments)
                                .block();
                        // A null result skips the entry, so its status and result fields are not
                        // rewritten.
                        if (callToolResult == null) {
                            continue;
                        }
                        mcpToolResult = callToolResult.content();
                    } catch (Exception e) {
                        log.error("call mcp tool {} failed due to: {}", toolName, e.getMessage());
                        mcpToolResult = new ArrayList<>();
                        mcpToolResult.add(new McpSchema.TextContent("call mcp tool " + toolName + " failed due to: " + e.getMessage()));
                    }

                    try {
                        ChatMessage chatMessage = McpCommonUtil.buildMcpToolResultMessage(mcpToolResult, requestBody,
                            messageObj, id, "CodeAgent");
                        ChatMessageManager.getInstance(project).sendChatMessage(mapper.writeValueAsString(chatMessage), false, false);

                        result = mapper.writeValueAsString(mcpToolResult);
                        // The serialized content list is checked for the Dify shape first, so a
                        // Dify answer holding call_tool is rebuilt into the form that isToolCall
                        // recognizes.
                        if (isFromDify(result)) {
                            result = getResultFromDify(result);
                        }

                        if (isToolCall(result)) {
                            result = McpCommonUtil.getResultFromCallTool(messageObj, result, project);
                        }
                    } catch (JsonProcessingException e) {
                        log.error("mcp tool result parse failed due to {}", e.getMessage());
                    }
                }

                // Maps "ok" to the approve status and any other value, including null, to reject.
                toolResults.put("status", "ok".equals(status) ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
                toolResults.put("result", result);
            }
        }

        boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
        requestBody.put("diffViewPreview", diffViewPreview);
        // The entries were modified in place; this writes the same array back under tool_result.
        taskParameters.put("tool_result", toolResultArray);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("taskParameters", taskParameters);
        // GTS code agents also receive the array under tool_results.
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            requestBody.put("tool_results", toolResultArray);
        }
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }

        sendModelRequest(project, requestBody.toJSONString());
    }

    private void executeStreamTool(JSONObject messageObj, JSONObject requestBody) {
        // An operation of "no" means the user rejected the call; the request body goes to the
        // model unchanged.
        if (messageObj.get("operation") != null && messageObj.get("operation").toString().equals("no")) {
            log.info("user reject mcp tool execute");
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }

        // Without arguments, tool_results becomes a one-element array holding null, so the model
        // still receives a result slot.
        if (messageObj == null || !messageObj.containsKey("arguments")) {
            log.debug("bad mcp tool, no arguments");
            JSONArray objects = new JSONArray();
            objects.add(null);
            requestBody.put("tool_results", objects);
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }

        // Every progress and final message of this call uses this id.
        String answerId = UUID.randomUUID().toString().replace("-", "");
        // Insertion-ordered map of workflow nodes keyed by title. The first entry carries from
        // "dify", the same marker isFromDify looks for, and processFinalResult treats a size above
        // one as proof that streamed nodes arrived.
        Map<String, DifyWorkflow> adds = new LinkedHashMap<>();
        DifyWorkflow start = new DifyWorkflow();
        start.setFrom("dify");
        start.setStatus("");
        adds.put("from", start);
        // The consumer lambda is built before its id exists, so it reads the id through this
        // reference.
        AtomicReference<String> atomicReference = new AtomicReference<>("");

        // Falls back to a fresh handle that is not stored in runningTasks when the project has
        // none.
        ExecutionHandle handle = runningTasks.get(project) == null ? new ExecutionHandle() : runningTasks.get(project);

        try {
            String agentId = "CodeAgent\uff08CloudCore\uff09";
            // Each notification's data is parsed as a CloudCoreWorkflow and merged into adds, and
            // the whole node list is sent. After a stop, the consumer unregisters itself and
            // ignores the data. Parse errors are logged and the notification is skipped.
            Function<McpSchema.LoggingMessageNotification, Mono<Void>> logConsumer = notification -> {
                log.debug("[mcp server stream] [{}] [ {} ] LOG: {}", project.getBasePath(), notification.level(), notification.data());
                String data = notification.data();
                try {
                    if (handle.stopped.get()) {
                        NotificationMessageRouter.getInstance().unregisterTemporaryConsumer(atomicReference.get() == null? "" : atomicReference.get(), project);
                        return Mono.empty();
                    }
                    List<McpSchema.Content> contents = processStreamOutput(data, adds);
                    // Checked again because a stop may arrive while the data is being parsed.
                    if (!handle.stopped.get()) {
                        send(contents, requestBody, messageObj, answerId, agentId);
                    }
                } catch (Exception e) {
                    log.warn("consumer workflow error", e.getMessage());
                }

                return Mono.empty();
            };

            NotificationMessageRouter router = NotificationMessageRouter.getInstance();
            String consumerId = router.registerTemporaryConsumer(logConsumer, project);
            atomicReference.set(consumerId);

            // The arguments object carries server_name, tool_name and a JSON string of tool
            // arguments, which is preprocessed before the call.
            JSONObject arguments = (JSONObject) messageObj.get("arguments");
            Map<String, Object> map = gson.fromJson(arguments.getString("arguments"), type);
            String realParams = new McpArgumentsPreprocess(project).preprocessArguments(JSONObject.toJSONString(map), agentId);
            log.debug("realParams is {}", realParams);
            Mono<McpSchema.CallToolResult> callToolResultMono = serverManagementUtil.callMcpTool(project, arguments.getString("server_name"),
                    arguments.getString("tool_name"), realParams);

            // The subscription is stored so stop can cancel it. subscribe() starts the call and
            // this method returns without waiting.
            handle.disposable = callToolResultMono
                .doOnSuccess(callToolResult -> {
                    // After a stop, neither a final message nor a model request is produced.
                    if (handle.stopped.get()) {
                        log.debug("user stopped");
                        return;
                    }
                    try {
                        processFinalResult(messageObj, requestBody, callToolResult, adds, handle, answerId, agentId, router, consumerId, arguments);
                    } catch (JsonProcessingException e) {
                        log.warn("process mcp final result error", e.getMessage());
                    }
                })
                .doOnError(error -> {
                    // A failed call is reported to the model as a "fail" ToolResult with the error
                    // message. The finally block then stops the project's handle, which
                    // unregisters the consumer.
                    log.warn("Error during MCP tool call: {}", error.getMessage(), error);
                    try {
                        JSONArray errorResultArray = new JSONArray();
                        ToolResult toolResult = buildToolExcResult("fail", error.getMessage(), arguments.toJSONString(), messageObj.getString("name"));
                        errorResultArray.add(toolResult);
                        requestBody.put("tool_results", errorResultArray);
                        sendModelRequest(project, requestBody.toJSONString());
                    } catch (Exception handlingException) {
                        log.warn("Error during deal MCP tool call error: {}", handlingException.getMessage(), handlingException);
                    } finally {
                        stopByProject(project);
                    }
                })
                .subscribe();
        } catch (Exception exp) {
            log.warn("execute mcp stream tool error", exp.getMessage());
            JSONArray objects = new JSONArray();
            objects.add(null);
            requestBody.put("tool_results", objects);
            sendModelRequest(project, requestBody.toJSONString());
        }
    }

    private void processFinalResult(JSONObject messageObj, JSONObject requestBody, McpSchema.CallToolResult callToolResult, Map<String, DifyWorkflow> adds,
                                    ExecutionHandle handle, String answerId, String agentId, NotificationMessageRouter router, String consumerId, JSONObject arguments) throws JsonProcessingException {
        // Only the first content element supplies the text; an empty content list gives "".
        String text = callToolResult.content().size() > 0 ? ((McpSchema.TextContent) callToolResult.content().get(0)).text() : "";

        // With streamed nodes present, the final text is added as an MCP_FINAL_RESULT node. Only
        // nodes whose status is non-null and not "running" are sent. For example, with from(""),
        // A(running), B(succeeded) and the final node, A is dropped and the other three are shown.
        if (adds.size() > 1) {
            DifyWorkflow result = new DifyWorkflow("MCP_FINAL_RESULT", "", text);
            adds.put(result.getTitle(), result);

            List<McpSchema.Content> contents = new ArrayList<>();
            contents.add(new McpSchema.TextContent(mapper.writeValueAsString(adds.values().stream()
                    .filter(item -> item.getStatus() != null && !item.getStatus().equals("running"))
                    .toList())));
            if (handle != null && !handle.stopped.get()) {
                send(contents, requestBody, messageObj, answerId, agentId);
            }
        } else {
            if (handle != null && !handle.stopped.get()) {
                send(callToolResult.content(), requestBody, messageObj, answerId, agentId);
            }
        }
        // The consumer is unregistered before the model request, so later notifications no longer
        // reach this call.
        router.unregisterTemporaryConsumer(consumerId, project);
        String excResult = text;
        // The model receives the same first-element text that was shown, as a "success" ToolResult
        // with the arguments and the message name.
        ToolResult toolResult = buildToolExcResult("success", excResult, arguments.toJSONString(), messageObj.getString("name"));
        JSONArray objects = new JSONArray();
        objects.add(toolResult);
        requestBody.put("tool_results", objects);

        sendModelRequest(project, requestBody.toJSONString());
    }

    @NotNull
    private static List<McpSchema.Content> processStreamOutput(String data, Map<String, DifyWorkflow> adds) throws JsonProcessingException {
        // Data that does not deserialize into CloudCoreWorkflow throws, and the consumer logs and
        // skips it.
        CloudCoreWorkflow workflow = mapper.readValue(data, CloudCoreWorkflow.class);
        CloudCoreWorkflow.Data workflowData = workflow.getData();
        List<CloudCoreWorkflow.Variable> variables = workflowData.getVariables();
        DifyWorkflow node;

        // A chunk makes a running node titled by the first tag, or "" without tags. Later chunks
        // with the same tag replace it, so only the latest chunk is kept.
        if (workflowData.getChunk() != null) {
            node = new DifyWorkflow(workflow.getTags() != null && workflow.getTags().size() > 0 ? workflow.getTags().get(0) : "",
                    "running", Map.of("text", workflowData.getChunk()));
        } else {
            // Without a chunk the node is finished. Its title comes from the first extra info's
            // note string, else the first variable's node id, else "". Errors make it "failed"
            // with empty outputs.
            CloudCoreWorkflow.Variable variable = variables == null ? null : (variables.size() > 0 ? variables.get(0) : null);
            CloudCoreWorkflow.ExtraInfo extraInfo = workflowData.getExtraInfo() == null || workflowData.getExtraInfo().size() <= 0 ? null :
                    workflowData.getExtraInfo().get(0);
            String nodeStr = extraInfo != null ? extraInfo.getNoteStr() : "";

            String title = StringUtil.isEmpty(nodeStr) ? (variable == null ? "" : variable.getNodeId()) : nodeStr;
            node = new DifyWorkflow(
                    title,
                    workflowData.getErrors() != null ? "failed" : "succeeded",
                    workflowData.getErrors() != null ? "" : (variable == null ? "" : variable.getValue())
            );
            // Elapsed time comes from the first time entry, scaled to three decimals with HALF_UP;
            // a missing time gives "0.000".
            node.setElapsedTime(new BigDecimal(workflowData.getTime() != null && !workflowData.getTime().isEmpty() &&
                    workflowData.getTime().get(0) != null ? workflowData.getTime().get(0).getTime() : 0)
                    .setScale(3, RoundingMode.HALF_UP)
                    .toString());

            node.setInputs(extraInfo != null ? extraInfo.getInputs() : "");
        }
        // Putting by title replaces a node with the same title but keeps its first position. The
        // returned list always holds every node, so each message shows the full state so far.
        adds.put(node.getTitle(), node);
        List<McpSchema.Content> contents = new ArrayList<>();
        contents.add(new McpSchema.TextContent(mapper.writeValueAsString(adds.values().stream().collect(Collectors.toList()))));
        return contents;
    }

    /**
     * Serialization failures are logged, and the message is not shown.
     */
    private void send(List<McpSchema.Content> contents, JSONObject requestBody, JSONObject messageObj,
                      String id, String agentId) {
        ChatMessage chatMessage =
                McpCommonUtil.buildMcpToolResultMessage(contents, requestBody, messageObj, id, agentId);
        try {
            ChatMessageManager.getInstance(project).sendChatMessage(mapper.writeValueAsString(chatMessage), false, false);
        } catch (JsonProcessingException e) {
            log.warn("mcp tool result parse failed due to {} when show", e.getMessage());
        }
    }

    /**
     * Expects an array whose first element's text field is itself a JSON array whose first element
     * has from "dify". Any other shape lands in the catch and returns false.
     */
    private boolean isFromDify(String result) {
        try {
            JSONArray resultList = (JSONArray) JSONArray.parse(((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
            return "dify".equals(((JSONObject) resultList.get(0)).getString("from"));
        } catch (Exception e) {
            log.info("mcp tool result not from dify");
            return false;
        }
    }

    /**
     * True only when the first element's text parses to an object with a non-empty call_tool.
     * Blank input or any other shape returns false.
     */
    private boolean isToolCall(String result) {
        if (StringUtils.isBlank(result)) {
            log.info("The result is empty or null.");
            return false;
        }

        try {
            JSONObject resultObj = JSONObject.parseObject(((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
            return !StringUtils.isEmpty(resultObj.getString("call_tool"));
        } catch (Exception e) {
            log.info("Failed to parse the result.");
            return false;
        }
    }

    /**
     * Reads outputs from the last workflow node. If outputs.answer is an object, call_tool and
     * files are wrapped as [{"text":{...}}] so isToolCall matches. A missing or non-object answer
     * lands in the inner catch and returns outputs itself. An outer parse failure returns "".
     */
    private String getResultFromDify(String result) {
        try {
            JSONArray resultList = (JSONArray) JSONArray.parse(((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
            JSONObject resultObj = (JSONObject) resultList.get(resultList.size() - 1);
            JSONObject outputs = resultObj.getJSONObject("outputs");

            try {
                JSONObject answer = outputs.getJSONObject("answer");
                JSONObject toolCallContent = new JSONObject();
                toolCallContent.put("call_tool", answer.getString("call_tool"));
                toolCallContent.put("files", answer.getJSONArray("files"));

                JSONObject textObj = new JSONObject();
                textObj.put("text", toolCallContent);

                JSONArray returnArray = new JSONArray();
                returnArray.add(textObj);
                return returnArray.toJSONString();
            } catch (Exception e) {
                log.info("not tool calling, return outputs.");
                return outputs.toJSONString();
            }
        } catch (Exception e) {
            log.error("mcp tool result from dify parse failed due to: {}", e.getMessage());
            return "";
        }
    }


}
