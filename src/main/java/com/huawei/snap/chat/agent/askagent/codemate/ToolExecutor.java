/*
 * Runs named tools off the calling thread and reports their outcomes as ToolResult values inside
 * CompletableFutures. executeToolAsync looks a tool up in the ToolRegistry, converts map
 * parameters when the tool supports it, validates them, builds a ToolInvocation and hands it to
 * executeInvocation, which copies the invocation's outcome into the caller's future. Cancellation,
 * lookup, validation and execution failures become error results rather than exceptional
 * completions. executeMultipleAsync runs a list of requests either all at once or strictly one
 * after another. parseToolCallRequest turns a JSON message into ToolCallRequest objects, and the
 * callback set through setEventCallback is passed to each invocation when it starts.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolBuilder;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationException;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.LlmAdapter;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.OpenAiAdapter;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.ToolCallRequest;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具执行器（基于 ApplicationManager 异步执行）
 *
 */
public class ToolExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ToolExecutor.class);

    /**
     * Source of tools by name; lookups go through its get, so an excluded tool is treated here the
     * same as an unregistered one.
     */
    private final ToolRegistry registry;
    /**
     * Held for getAdapter; none of the execution or parsing paths in this class call it.
     */
    private final LlmAdapter adapter;
    /**
     * Not final and read when each invocation starts, so a callback set after a tool has started
     * does not reach that run; it is null until setEventCallback is called.
     */
    private ToolEventCallback eventCallback;
    /**
     * Used only by parseToolCallRequest; setObjectMapper replaces it.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Falls back to an OpenAiAdapter when no adapter is supplied.
     */
    public ToolExecutor(ToolRegistry registry) {
        this(registry, new OpenAiAdapter());
    }

    public ToolExecutor(ToolRegistry registry, LlmAdapter adapter) {
        this.registry = registry;
        this.adapter = adapter;
    }

    /**
     * 异步执行工具（通过 ApplicationManager 在 pooled thread 执行）
     */
    public CompletableFuture<ToolResult> executeToolAsync(ToolCallRequest request, CancellationToken token) {
        // Only the request's tool name and arguments are used; its own id is not passed on.
        return executeToolAsync(request.getToolName(), request.getArguments(), token);
    }

    /**
     * 异步执行工具（名称 + 参数）
     */
    public CompletableFuture<ToolResult> executeToolAsync(String toolName,
                                                          Map<String, Object> params,
                                                          CancellationToken token) {
        // Returned at once and completed later from the pooled thread; the catch blocks below turn
        // failures into error results rather than completing it exceptionally.
        var future = new CompletableFuture<ToolResult>();

        logger.debug("Executing tool async: {} with params: {}", toolName, params);

        // The work is submitted to the IntelliJ application thread pool, so the caller's thread
        // does not wait for lookup, validation or tool start-up.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Cancellation is checked once before any lookup; a token cancelled after this
                // point is seen only through the invocation or a thrown CancellationException.
                if (token.isCancelled()) {
                    future.complete(ToolResult.error(
                            "Execution cancelled",
                            toolName,
                            ToolErrorType.EXECUTION_CANCELLED));
                    return;
                }

                // 获取工具
                var optTool = registry.get(toolName);
                // An empty Optional means the name is either unregistered or excluded in the
                // registry; both cases are reported as TOOL_NOT_REGISTERED.
                if (optTool.isEmpty()) {
                    future.complete(ToolResult.error(
                            "Tool not found ",
                            toolName,
                            ToolErrorType.TOOL_NOT_REGISTERED));
                    return;
                }

                ToolBuilder tool = optTool.get();

                // 转换并验证参数
                Object typedParams = params;
                // Tools implementing MapParamsSupport get the raw map converted into their own
                // parameter type; other tools receive the map unchanged, so their validate and
                // build must accept a Map.
                if (tool instanceof MapParamsSupport mapSupport) {
                    typedParams = mapSupport.convertParams(params);
                }

                // Validation runs before build, so invalid input returns INVALID_PARAMS without an
                // invocation ever being created.
                var validation = tool.validate(typedParams);
                if (!validation.isValid()) {
                    future.complete(ToolResult.error(
                            validation.getErrorMessage(),
                            toolName,
                            ToolErrorType.INVALID_PARAMS));
                    return;
                }

                // Build invocation and execute
                ToolInvocation invocation = tool.build(typedParams);
                // From here completion is asynchronous: executeInvocation completes the future
                // only when the invocation's own future finishes.
                executeInvocation(invocation, token, future, toolName);

            } catch (ValidationException e) {
                // A ValidationException thrown anywhere in the block above, including from
                // conversion or build, is reported as INVALID_PARAMS with its own message.
                future.complete(ToolResult.error(
                        e.getMessage(),
                        toolName,
                        ToolErrorType.INVALID_PARAMS));
            } catch (CancellationToken.CancellationException e) {
                // A CancellationException thrown during lookup, conversion, validation or build
                // gets the same message and type as the early cancel check.
                future.complete(ToolResult.error(
                        "Execution cancelled",
                        toolName,
                        ToolErrorType.EXECUTION_CANCELLED));
            } catch (Exception e) {
                logger.error("Async tool execution failed: {}", toolName, e);
                // Any other exception is logged with its stack trace and reported with its message
                // prefixed by "Execution failed: ".
                future.complete(ToolResult.error(
                        "Execution failed: " + e.getMessage(),
                        toolName,
                        ToolErrorType.EXECUTION_FAILED));
            }
        });

        return future;
    }

    private void executeInvocation(ToolInvocation invocation,
                                   CancellationToken token,
                                   CompletableFuture<ToolResult> future,
                                   String toolName) {
        // The event callback field is read at this moment; if none has been set, null is passed
        // through to the invocation.
        CompletableFuture<?> executeFuture = invocation.execute(token, eventCallback);

        // Runs when the invocation's future finishes, on whichever thread completes it, and always
        // completes the caller's future normally with a ToolResult.
        executeFuture.whenComplete((result, ex) -> {
            if (ex != null) {
                // Only a throwable that is itself a CancellationException counts as a cancel; any
                // other throwable becomes EXECUTION_FAILED carrying its own message.
                if (ex instanceof CancellationToken.CancellationException) {
                    future.complete(ToolResult.error(
                            "Execution cancelled",
                            toolName,
                            ToolErrorType.EXECUTION_CANCELLED));
                } else {
                    logger.error("Tool execution failed", ex);
                    future.complete(ToolResult.error(
                            ex.getMessage(),
                            toolName,
                            ToolErrorType.EXECUTION_FAILED));
                }
            } else {
                // A successful value is cast to ToolResult, so invocations are expected to
                // complete with that type.
                future.complete((ToolResult) result);
            }
        });
    }

    /**
     * 批量异步执行多个工具调用
     *
     * @param requests  工具调用请求列表
     * @param token     取消令牌
     * @param parallel  是否并行执行
     * @return 所有工具结果
     */
    public CompletableFuture<List<ToolResult>> executeMultipleAsync(
            List<ToolCallRequest> requests,
            CancellationToken token,
            boolean parallel) {

        // An empty request list short-circuits to an already completed future holding a new
        // mutable list.
        if (requests.isEmpty()) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        if (parallel) {
            // 并行执行所有工具
            var futures = requests.stream()
                    .map(request -> {
                        // The token is checked as each request is mapped, so requests after a
                        // cancel get a "Cancelled" result without being submitted, while ones
                        // already submitted keep running.
                        if (token.isCancelled()) {
                            return CompletableFuture.completedFuture(
                                    ToolResult.error("Cancelled", request.getToolName(), ToolErrorType.EXECUTION_CANCELLED));
                        }
                        return executeToolAsync(request.getToolName(), request.getArguments(), token);
                    })
                    .collect(Collectors.toList());

            // allOf waits for every future, so the later join calls cannot block; the collected
            // results keep the order of the requests.
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> futures.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList()));
        } else {
            // 顺序执行
            return executeSequentially(requests, token, 0, new ArrayList<>());
        }
    }

    /**
     * Runs requests one at a time by recursion: each call handles requests[index], chains the next
     * call through thenCompose and appends to the shared results list, so results follow request
     * order. For three requests where the token is cancelled after the first finishes, the list
     * ends as [first result, Cancelled, Cancelled].
     */
    private CompletableFuture<List<ToolResult>> executeSequentially(
            List<ToolCallRequest> requests,
            CancellationToken token,
            int index,
            List<ToolResult> results) {

        // Base case: every request has been handled, so the accumulated list is returned as is.
        if (index >= requests.size()) {
            return CompletableFuture.completedFuture(results);
        }

        // Once cancelled, each remaining request gets a "Cancelled" error and the recursion
        // continues synchronously, one call per remaining request.
        if (token.isCancelled()) {
            results.add(ToolResult.error("Cancelled", requests.get(index).getToolName(), ToolErrorType.EXECUTION_CANCELLED));
            return executeSequentially(requests, token, index + 1, results);
        }

        ToolCallRequest request = requests.get(index);

        // thenCompose starts the next request only after this result has arrived and been added to
        // the list.
        return executeToolAsync(request.getToolName(), request.getArguments(), token)
                .thenCompose(result -> {
                    results.add(result);
                    return executeSequentially(requests, token, index + 1, results);
                });
    }

    /**
     * 从 LLM 响应解析工具调用
     */
    public List<ToolCallRequest> parseToolCallRequest(String messageValue) throws JsonProcessingException {
        // 解析messageValue中的 toolname和params
        JsonNode root = objectMapper.readTree(messageValue);
        String toolName = root.path("name").asText(null);
        JsonNode arguments = root.path("arguments");
        if (toolName.equals(ToolsType.WRITE_TO_FILE.getToolName()) || toolName.equalsIgnoreCase(ToolsType.REPLACE_IN_FILE.getToolName())) {
            arguments = root.path("requestBody");
        }
        String toolCallId = root.path("id").asText("");
        // requestBody.taskParameters holds JSON as a string, so it is read as text and then parsed
        // a second time.
        String taskParametersStr = root.get("requestBody").get("taskParameters").asText();
        Map<String, Object> taskParameters1 = objectMapper.readValue(taskParametersStr, new TypeReference<Map<String, Object>>() {
        });
        JsonNode taskParameters = objectMapper.readTree(taskParametersStr);

        // Each element of tool_result becomes one request; when tool_result is missing or is not
        // an array, the method returns an empty list.
        JsonNode toolResultArray = taskParameters.path("tool_result");

        List<ToolCallRequest> toocalls = new ArrayList<>();
        Map<String, Object> toolParams =new HashMap<>();
        if (toolResultArray.isArray()) {
            for (JsonNode toolResult : toolResultArray) {

                // write_to_file must match exactly while replace_in_file is compared ignoring
                // case.
                String toolNames = toolResult.get("name").asText();
                if(!toolNames.equals(ToolsType.WRITE_TO_FILE.getToolName()) && !toolNames.equalsIgnoreCase(ToolsType.REPLACE_IN_FILE.getToolName())) {
                    // For other tools the element's arguments node is written back to JSON text
                    // and read into a map; an element
                    // {"id":"c1","name":"read_file","arguments":{"path":"a.txt"}} yields the
                    // request (c1, read_file, {path=a.txt}).
                    String toolArguments = toolResult.get("arguments").toString();
                    toolParams= objectMapper.readValue(toolArguments, new TypeReference<Map<String, Object>>() {});
                }else {
                    // File-writing tools take their parameters from the whole top-level
                    // requestBody rather than from the element, so every such element in one
                    // message gets the same parameters.
                    arguments=root.path("requestBody");
                    toolParams = objectMapper.convertValue(arguments, new TypeReference<Map<String, Object>>() {
                    });
                }
                // Each request carries the element's own id, not the top-level id.
                String toolId=toolResult.get("id").asText();

                toocalls.add(new ToolCallRequest(toolId, toolNames, toolParams));
            }
        }
        return toocalls;
    }

    // ============== Getters ==============

    public ToolRegistry getRegistry() { return registry; }
    public LlmAdapter getAdapter() { return adapter; }
    /**
     * Must be set before execution starts to take effect, since the value is read as each
     * invocation begins.
     */
    public void setEventCallback(ToolEventCallback eventCallback) { this.eventCallback = eventCallback; }
    public void setObjectMapper(ObjectMapper objectMapper) { this.objectMapper = objectMapper; }
}
