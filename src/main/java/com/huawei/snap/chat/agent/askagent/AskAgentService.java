/*
 * Project-level service that connects the chat stream to a tool executor for an agent chat mode.
 * Streamed model output gets the prompt token count, and plan-mode replies get their response
 * text. A trailing partial tool tag is dropped, and file-editing function calls go to the write
 * and replace tools, which apply code lines and show diff previews. Front-end tool-call messages
 * enter executeTool(String): a rejection becomes a rejected ToolResult, execute_command runs under
 * a per-chat cancellation token, and other calls run together; sendMsgToBackend posts each outcome
 * as the next question. buildAgentModeParameters then gathers tool results, project files, skills
 * and environment details for that request.
 */
package com.huawei.snap.chat.agent.askagent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.context.FileContextUtil;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.askagent.codemate.AskFollowupQuestion;
import com.huawei.snap.chat.agent.askagent.codemate.AskMcpTool;
import com.huawei.snap.chat.agent.askagent.codemate.ToolExecutor;
import com.huawei.snap.chat.agent.askagent.codemate.ToolsFactory;
import com.huawei.snap.chat.agent.askagent.codemate.auth.DefaultPolicyEngine;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolError;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ExecuteCommandTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ReplaceInFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.WriteToFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.ToolCallRequest;
import com.huawei.snap.chat.agent.askagent.codemate.service.FileGenerateService;
import com.huawei.snap.chat.agent.askagent.codemate.utils.DiffView;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.check.AgentToolContext;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskAgentService {
    private static final Logger log = LoggerFactory.getLogger(AskAgentService.class);
    Project project;
    /**
     * Sent as the environment's current mode when agent mode is on, and as "mode" by
     * addExtraParams.
     */
    private static final String MODE_AEGNT_CHAT = "agent-chat";
    private static final String IS_AGENT_MODE = "isAgentMode";
    private static final String PROMPT_COMMAND_NAME = "promptCommandName";
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Static, so one map is shared by the instances of every project. It is keyed by chat id and
     * holds the token of a running execute_command, so a later cmdCancel message can find it. An
     * entry is removed when the command's future completes or when a cancel arrives.
     */
    private static final Map<String, CancellationToken> activeTokens = new ConcurrentHashMap<>();
    /**
     * Character cap per line in addContentLines; longer lines are cut to this length and get "..."
     * appended.
     */
    private static final int TRUNCATE_LENGTH_EVERY_RAW = 2000;
    /**
     * Despite its name, this is the maximum number of lines addContentLines keeps before adding a
     * summary line.
     */
    private static final int TRUNCATE_LENGTH_TEXT = 500;
    private boolean toolFlag = false;
    /**
     * Set from incoming messages by updateAgentMode and read by initCodeAgentParameter to choose
     * the environment's current mode.
     */
    private boolean isAgentMode = false;

    private ToolExecutor toolExecutor;
    private DefaultPolicyEngine policyEngine;
    /**
     * The latest response's output list. truncateUnclosedToolCalls reads it back through the
     * project service and may remove its last element in place.
     */
    private List<ModelOutPut> output;
    /**
     * Replaced for each response in initBeforeOutput and handed to the file tools for previews; it
     * stays null until that method first runs.
     */
    private DiffView diffView;
    private FileGenerateService fileGenerateService;

    /**
     * Builds the tool executor immediately, so the project must have a base path;
     * Objects.requireNonNull throws a NullPointerException otherwise.
     */
    public AskAgentService(Project project) {
        this.project = project;
        initToolExecutor(project);
    }

    public static AskAgentService getInstance(Project project) {
        return project.getService(AskAgentService.class);
    }

    /**
     * Call this before the parse methods so they pass a fresh DiffView to the tools rather than
     * the previous response's one or null.
     */
    public void initBeforeOutput(String agentId, ChatInStreamParameters parameters) {
        initDiffView(agentId, parameters);
    }

    /**
     * Disposes the previous DiffView first, so each service holds at most one. The request's
     * dotting info is also tagged with the agent id.
     */
    private void initDiffView(String agentId, ChatInStreamParameters parameters) {
        if (null != diffView) {
            diffView.dispose();
        }
        diffView = new DiffView(project, "");
        parameters.requestDottingInfo.setAgentId(agentId);
    }

    /**
     * The workspace root is the project base path. Both the policy engine and the executor are put
     * in auto mode, with no confirmation handler and no event callback.
     */
    private void initToolExecutor(Project project) {
        Path workspaceRoot = Paths.get(Objects.requireNonNull(project.getBasePath()));
        this.policyEngine = new DefaultPolicyEngine();
        this.policyEngine.setAutoMode(true);
        this.toolExecutor = ToolsFactory.builder(workspaceRoot, project)
                .policyEngine(this.policyEngine)
                .useOpenAi()
                .autoMode(true)
                .confirmationHandler(null)
                .build();
        this.toolExecutor.setEventCallback(null);
        this.fileGenerateService = new FileGenerateService(project);
    }

    public Long getAlwaysRulesLength() {
        return ChatMessageUtil.getAlwaysRulesLength(project);
    }

    /**
     * The flag changes only when the key is present, so a message without isAgentMode keeps the
     * earlier value.
     */
    public void updateAgentMode(@NotNull JSONObject jsonObjectMessage) {
        Boolean isAgentModeBoolean = jsonObjectMessage.getBoolean(IS_AGENT_MODE);
        if (isAgentModeBoolean != null) {
            isAgentMode = jsonObjectMessage.getBooleanValue(IS_AGENT_MODE);
        }
    }

    /**
     * Every output item gets "prompt_token" from the response. If an item had no arguments, a new
     * object holding just that key becomes its arguments. For a plan-mode respond item, the
     * question text between the first "<response>" and the last "</response>" is stored as
     * "response". Example: "a<response>hi</response>" gives start 1+10=11 and end 13, so "hi".
     */
    public void parseCodeAgentOutPut(ChatStreamResponse response, String questionText) {
        List<ModelOutPut> modelOutPut = response.getOutput();
        if (CollectionUtils.isEmpty(modelOutPut)) {
            return;
        }
        for (ModelOutPut out : modelOutPut) {
            JSONObject arguments = out.getArguments();
            // 把本次请求的prompt Token数量返给前端
            Map<String, String> responseMap = new HashMap<>();
            if (Objects.isNull(arguments)) {
                responseMap.put("prompt_token", String.valueOf(response.getPromptTokens()));
                out.setArguments(JSONObject.parseObject(JSON.toJSONString(responseMap)));
            } else {
                arguments.put("prompt_token", String.valueOf(response.getPromptTokens()));
            }

            if (!Objects.isNull(out) && ToolsType.PLAN_MODE_RESPOND.getToolName().equals(out.getName())) {
                int respondStartIndex = questionText.contains("<response>") ?
                        questionText.indexOf("<response>") + "<response>".length() : 0;
                int respondEndIndex = questionText.contains("</response>") ?
                        questionText.lastIndexOf("</response>") : questionText.length();
                // The start is 0 only when no "<response>" tag exists, and then the arguments are
                // left as they are. When the item already had arguments, responseMap holds only
                // "response", so those arguments are replaced by it.
                if (respondStartIndex > 0) {
                    responseMap.put("response",
                            questionText.substring(respondStartIndex, respondEndIndex));
                    out.setArguments(JSONObject.parseObject(JSON.toJSONString(responseMap)));
                }
            }

        }
    }

    /**
     * Entry point for a front-end tool message. It routes by the first parsed tool call, and the
     * reply is posted asynchronously through sendMsgToBackend.
     */
    public void executeTool(String messageValue) {
        log.info("enter executeTool {}", messageValue);
        // A rejection is checked before tool-call parsing, so a message with operation "no" never
        // reaches the executor.
        if (this.isUserRejection(messageValue)) {
            this.handleUserRejection(messageValue);
            return;
        }
        List<ToolCallRequest> toolCalls;
        ToolCallRequest toolCall;
        try {
            toolCalls = toolExecutor.parseToolCallRequest(messageValue);
            toolCall = toolCalls.get(0);
        } catch (JsonProcessingException e) {
            log.error("Failed to parse ToolCallRequest, end executeTool.");
            return;
        }
        List<String> activeToolNames = toolExecutor.getRegistry().getActiveToolNames();
        // A use_mcp_tool call that the registry does not list as active falls back to the legacy
        // path.
        if (! activeToolNames.contains(toolCall.getToolName())
                && "use_mcp_tool".equals(toolCall.getToolName())) {
            executeToolLegacy(messageValue);
            return;
        }
        String operation = StringUtils.EMPTY;
        String chatId = StringUtils.EMPTY;
        try {
            // The message is read again with Jackson only for operation and chatId; a missing
            // field yields an empty string through path().asText().
            JsonNode root = objectMapper.readTree(messageValue);
            operation = root.path("operation").asText();
            chatId = root.path("chatId").asText();
        } catch (JsonProcessingException e) {
            log.error("Failed to parse ToolCallRequest, end executeTool.");
            return;
        }
        // execute_command keeps its cancellation token in activeTokens under the chat id. When the
        // future completes, the token is removed and the result is posted.
        if ("execute_command".equals(toolCall.getToolName())) {
            if (!"cmdCancel".equals(operation)) {
                CancellationToken cancellationToken = CancellationToken.create();
                cancellationToken.setChatId(chatId);
                activeTokens.put(chatId, cancellationToken);
                CompletableFuture<ToolResult> future = toolExecutor.executeToolAsync(toolCall, cancellationToken);
                String finalChatId = chatId;
                future.thenAccept(result -> {
                    activeTokens.remove(finalChatId);
                    sendMsgToBackend(messageValue, List.of(result));
                });
                // The legacy handler runs right after the command starts, without waiting for the
                // future.
                executeToolLegacy(messageValue);
            } else {
                // A cmdCancel message cancels the stored token if one still exists.
                CancellationToken cancellationToken = activeTokens.get(chatId);
                // 命令可能已执行完毕，令牌已被移除
                if (cancellationToken != null) {
                    cancellationToken.cancel();
                }
                // The entry is removed even when no token was found, and the command's widget and
                // listener are stopped in either case.
                activeTokens.remove(chatId);
                ExecuteCommandTool.getInstance(project).stopWidgetAndListener(project, chatId);
            }
        } else {
            // Every parsed call runs together with no cancellation. One message carrying all
            // results is posted after the combined future completes.
            CompletableFuture<List<ToolResult>> future =
                    toolExecutor.executeMultipleAsync(toolCalls, CancellationToken.none(), true);
            future.thenAccept(result -> sendMsgToBackend(messageValue, result));
        }
    }

    /**
     * For the ask agent, currentMode is set to "code" on this parsed copy, which is what
     * AgentToolContext and the tools receive. For that agent, replace_in_file stops here with no
     * action.
     */
    private void executeToolLegacy(String messageValue) {
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String toolName = jsonObject.getString("name");
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");

        if (AgentUtil.isAskAgent(project, agentId)) {
            jsonObject.put("currentMode", "code");
        }
        if (AgentUtil.isAskAgent(project, agentId) &&
                toolName.equalsIgnoreCase("replace_in_file")) {
            return;
        }
        // By operator precedence, an agent that is neither ask nor code skips executeHandle and
        // goes on directly. Otherwise executeHandle must return true. Only ask_followup_question,
        // which runs on the calling thread, and use_mcp_tool, which runs on the application pool,
        // are handled.
        if (!AgentUtil.isAskAgent(project, agentId) && !AgentUtil.isCodeAgent(agentId)
                || new AgentToolContext().executeHandle(jsonObject, project)) {
            if (StringUtils.equalsIgnoreCase(toolName, ToolsType.ASK_FOLLOWUP_QUESTION.getToolName())) {
                (new AskFollowupQuestion(project)).execute(jsonObject, project);
            } else if (StringUtils.equalsIgnoreCase(toolName, ToolsType.USE_MCP_TOOL.getToolName())) {
                AppExecutorUtil.getAppExecutorService().submit(() ->
                        new AskMcpTool(project).execute(jsonObject, project));
            }
        }
    }

    /**
     * Sets ChatMessageManager's tool flag to true, which agentModeToolResult reads on the next
     * request. The results are serialized into taskParameters.tool_result, and the request body is
     * submitted as a new question.
     */
    private void sendMsgToBackend(String messageValue, List<ToolResult> result) {
        JSONObject jsonObject = JSONObject.parseObject(messageValue);
        String toolName = jsonObject.getString("name");
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        boolean diffViewPreview = jsonObject.getBoolean("diffViewPreview");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // With circular reference detection off, fastjson writes repeated objects in full instead
        // of as "$ref" references.
        taskParameters.put("tool_result", JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("diffViewPreview", diffViewPreview);
        requestBody.put("currentMode", jsonObject.getString("currentMode"));
        // The same success text is used for every result, including a rejection from
        // handleUserRejection; the real outcome travels in tool_result.
        String value = String.format("The %s tool is successfully executed.", toolName);
        requestBody.put("value", value);
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    /**
     * Builds the task parameters for an agent-mode request. projectId is "<login id>_<project
     * name>", and prompt_version is a fixed map. edit_history is always set, even to null, while
     * the other message keys are copied only when present, some of them under new names.
     */
    public  Map<String, Object> buildAgentModeParameters(Map<String, Object> valueMap) {
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("projectId"
                , LoginService.getInstance().getId() + "_" + project.getName());
        taskParameters.put("project_name", project.getName());
        taskParameters.put("isNewClient", Boolean.TRUE);

        Map<String, Object> promptVersionMap = new HashMap<>();
        promptVersionMap.put("version_str", "v2601a");
        promptVersionMap.put("support_native_tools", true);
        taskParameters.put("prompt_version", promptVersionMap);
        taskParameters.put("edit_history", valueMap.get("editHistory"));
        JSONObject msgTaskParameters = (JSONObject) valueMap.get("taskParameters");
        if (Objects.nonNull(msgTaskParameters) && msgTaskParameters.containsKey("personalPrompt")) {
            taskParameters.put("personalPrompt", msgTaskParameters.getString("personalPrompt"));
        }
        if (valueMap.containsKey("expert_rules")) {
            taskParameters.put("expert_rules", valueMap.get("expert_rules"));
        }
        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        if (valueMap.containsKey("previous_response_id")) {
            taskParameters.put("previous_response_id", valueMap.get("previous_response_id"));
        }
        // Message tool_results become tool_result, either parsed or marked rejected depending on
        // the chat's tool flag.
        if (valueMap.containsKey("tool_results")) {
            agentModeToolResult(valueMap, taskParameters);
        }
        if (valueMap.containsKey("diffViewPreview")) {
            taskParameters.put("diffViewPreview", valueMap.get("diffViewPreview"));
        }
        if (valueMap.containsKey(PROMPT_COMMAND_NAME)) {
            taskParameters.put(PROMPT_COMMAND_NAME, valueMap.get(PROMPT_COMMAND_NAME));
        }

        String askMdContent = readAskMdContent(project);
        if (StringUtils.isNotBlank(askMdContent)) {
            taskParameters.put("askMdContent", askMdContent);
        }

        // ask.md content and skill descriptions are added only when they are not blank.
        String skills = SkillProjectService.getInstance(project).getSkillToolDescription().orElse(StringUtils.EMPTY);
        if (StringUtils.isNotBlank(skills)) {
            taskParameters.put("skills", skills);
        }

        String toDoListCache = valueMap.getOrDefault("todoListCache", "").toString();
        initCodeAgentParameter(taskParameters, toDoListCache);
        return taskParameters;
    }

    /**
     * Entries that are not JSONObjects are dropped in both branches, and kept entries are changed
     * in place.
     */
    private void agentModeToolResult(Map<String, Object> valueMap, Map<String, Object> taskParameters) {
        // When the chat's toolFlag is set, string "arguments" are parsed into JSON objects. If parsing fails,
        // the string is left as it is and only logged.
        if (ChatMessageManager.getInstance(project).isToolFlag()) {
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResults = new ArrayList<>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        try {
                            JSONObject arguments = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", arguments);
                        } catch (Exception e) {
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResults.add(toolResult);
                }
            }
            taskParameters.put("tool_result", agentToolResults);
        } else {
            // Without the flag, every entry gets status REJECT and the flag is then cleared. The
            // flagged branch above leaves the flag set.
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResults = new ArrayList<>();
            for (Object toolResultObj : toolResultArray) {
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;
                    if(toolResult != null) {
                        String status = StatusEnum.REJECT.name();
                        toolResult.put("status", status);
                        agentToolResults.add(toolResult);
                    }
                }
            }
            taskParameters.put("tool_result", agentToolResults);
            ChatMessageManager.getInstance(project).setToolFlag(false);
        }
    }

    /**
     * Open, visible and recently changed files are given as paths relative to the base path. The
     * mode is "agent-chat" only in agent mode, and null otherwise.
     */
    private void initCodeAgentParameter(@NotNull Map<String, Object> taskParameters, String toDoListCache) {
        EnvironmentDetails envDetails = new EnvironmentDetails();
        String basePath = project.getBasePath();
        envDetails.setOpenFiles(
                FileContextUtil.calculateRelativePath(
                        basePath,
                        FileContextUtil.getCurrentOpenedFilesPaths(project))
        );
        envDetails.setVisibleFiles(
                FileContextUtil.calculateRelativePath(
                        basePath,
                        FileContextUtil.getVisibleFilesPaths(project))
        );
        envDetails.setRecentlyModifiedFiles(
                FileContextUtil.calculateRelativePath(
                        basePath,
                        FileContextUtil.getChangedFilesPaths(project))
        );
        envDetails.setCurrentWorkingDirectory(basePath);
        envDetails.setCurrentWorkingDirectoryFiles(FileContextUtil.getCurrentWorkingDirectoryFiles(project));
        envDetails.setCurrentMode(isAgentMode ? MODE_AEGNT_CHAT : null);
        envDetails.setUpdateTodoListContent(toDoListCache);
        // The date uses Locale.ROOT, so the weekday is an English abbreviation such as "Mon"
        // whatever the user's locale.
        envDetails.setCurrentDate(
                LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm E", Locale.ROOT)));
        envDetails.setOsVersion(PlatformUtils.getPlatform());
        taskParameters.put("environmentDetails", envDetails);
    }

    /**
     * Hides the message's option, share and copy controls, keeps the output and drops a trailing
     * partial tool tag before running file tools. It always returns false.
     */
    public boolean parseOutputText(ChatMessage chatMessage, String agentId,
                                   ChatInStreamParameters parameters, ChatStreamResponse response) {
        chatMessage.setHideOpts(true);
        chatMessage.setHideShare(true);
        chatMessage.setHideCopy(true);
        List<ModelOutPut> output = response.getOutput();
        // setOutput stores this same list, so a removal in truncateUnclosedToolCalls, made through
        // the project's service, shows in the list passed below when this instance is that
        // service.
        setOutput(output);
        truncateUnclosedToolCalls();
        executeAgentTool(output, agentId, parameters, chatMessage, diffView);
        return false;
    }

    /**
     * Acts only when the response contains a replace_in_file item. It then runs the tools with
     * isLastMsg true, which reaches the replace preview.
     */
    public void parseLastMsgOutputText(ChatMessage chatMessage, String agentId,
                                       ChatInStreamParameters parameters, ChatStreamResponse response) {
        if (response == null) {
            return;
        }
        List<ModelOutPut> outputList = response.getOutput();
        if (CollectionUtils.isEmpty(outputList)) {
            return;
        }
        if (outputList.stream().noneMatch(modelOutPut ->
                "replace_in_file".equalsIgnoreCase(modelOutPut.getName()))) {
            return;
        }
        setOutput(outputList);
        chatMessage.setHideOpts(true);
        chatMessage.setHideShare(true);
        chatMessage.setHideCopy(true);
        truncateUnclosedToolCalls();
        executeAgentTool(outputList, agentId, parameters, chatMessage, diffView, true);
    }

    /**
     * Drops the last item when it is text and is a prefix of some plugin tool's opening tag.
     * Example: "<write_to" starts "<write_to_file>", so it is removed. An empty text is a prefix
     * of any tag and is removed too. At most one item is removed.
     */
    private void truncateUnclosedToolCalls() {
        List<ModelOutPut> output = AskAgentService.getInstance(project).getOutput();
        if (CollectionUtils.isNotEmpty(output)) {
            ModelOutPut lastOutput = output.get(output.size() - 1);
            if ("output_text".equalsIgnoreCase(lastOutput.getType())) {
                for (Object tool : ToolsType.getPluginTools()) {
                    if (tool instanceof JSONObject) {
                        JSONObject toolItem = (JSONObject) tool;
                        String invokeTag = "<" + toolItem.getString("tool_name") + ">";
                        if (invokeTag.startsWith(lastOutput.getText())) {
                            log.info("unclosed tag for {} detected, truncation performed", invokeTag);
                            output.remove(output.size() - 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void executeAgentTool(List<ModelOutPut> output, String agentId, ChatInStreamParameters parameters,
                                  ChatMessage chatMessage, DiffView diffView) {
        executeAgentTool(output, agentId, parameters, chatMessage, diffView,  false);
    }

    /**
     * Does nothing on empty output. Otherwise it attaches the output to the message as an
     * ADD_RESPONSE and always asks for diff previews.
     */
    private void executeAgentTool(List<ModelOutPut> output, String agentId, ChatInStreamParameters parameters,
                                  ChatMessage chatMessage, DiffView diffView, boolean isLastMsg) {
        if (CollectionUtils.isNotEmpty(output)) {
            chatMessage.setOutput(output);
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            executeTool(output, true, diffView, parameters.requestDottingInfo, isLastMsg);
        }
    }

    /**
     * Only function_call items are handled. write_to_file and update_result both use the
     * write_to_file tool; replace_in_file uses its own tool, and other names are skipped. The
     * registry must hold these tools, or Optional.get throws.
     */
    public void executeTool(List<ModelOutPut> output, Boolean showDiff, DiffView diffView,
                            RequestDottingInfoBuilder requestDottingInfo, boolean isLastMsg) {
        String codeLine = "0";
        for (ModelOutPut item : output) {
            String type = item.getType();
            String toolName = item.getName();
            if (!"function_call".equalsIgnoreCase(type)) {
                continue;
            }
            if ("write_to_file".equals(toolName) ||
                    "update_result".equals(toolName)) {
                WriteToFileTool writeToFileTool = (WriteToFileTool)
                        this.toolExecutor.getRegistry().get("write_to_file").get();
                // The code lines are applied before the preview, and the preview gets the DiffView
                // in a new params object.
                writeToFileTool.replaceCodeLine(item, requestDottingInfo, project, diffView);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    writeToFileTool.preview(item, toolParams, project, requestDottingInfo);
                }
            } else if ("replace_in_file".equals(toolName)) {
                ReplaceInFileTool replaceInFileTool =
                        (ReplaceInFileTool) this.toolExecutor.getRegistry()
                                .get("replace_in_file").get();
                replaceInFileTool.replaceCodeLine(item, project, requestDottingInfo, diffView);
                if (showDiff) {
                    JSONObject toolParams = new JSONObject();
                    toolParams.put("diffView", diffView);
                    toolParams.put("isLastMsg", isLastMsg);
                    replaceInFileTool.preview(item, toolParams, project, requestDottingInfo);
                }
            }
        }
    }

    /**
     * A rejection is operation "no". Text that does not parse is logged and treated as no
     * rejection, so it goes on to normal parsing.
     */
    private boolean isUserRejection(String messageValue) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(messageValue);
            return Objects.equals(jsonObject.getString("operation"), "no");
        } catch (Exception e) {
            log.warn("Message is not a valid JSON for tool operation, cannot determine rejection status. Message: {}",
                    messageValue, e);
            return false;
        }
    }

    private void handleUserRejection(String messageValue) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(messageValue);
            String toolName = jsonObject.getString("name");
            String feedbackText = extractFeedbackText(jsonObject);
            if (feedbackText == null) {
                log.info("No feedback text found in message, skipping.");
                return;
            }
            Map<String, Object> map = new HashMap<>();
            // 创建TODO List不确认继续，需要额外处理
            if (ToolsType.UPDATE_TODO_LIST.getToolName().equals(toolName)) {
                JSONObject arguments = jsonObject.getJSONObject("arguments");
                String todos = arguments.getString("todos");
                Map<String, Object> listMap = new HashMap<>();
                listMap.put("todos", todos);
                map = Map.of("name", toolName, "protocol_version","V3", "content_object", listMap);
            }
            ToolResult build = ToolResult.builder()
                    .llmContent(map)
                    .displayContent(map)
                    .name(toolName)
                    .protocolVersion("V3")
                    .toolError(new ToolError(feedbackText, ToolErrorType.USER_REJECT_ERROR))
                    .build();
            sendMsgToBackend(messageValue, List.of(build));
        } catch (Exception e) {
            log.error("Failed to deal with user feedback for message: {}", messageValue, e);
        }
    }

    /**
     * Follows requestBody.taskParameters.tool_result[0].feedback[0].value.input, for example
     * {"requestBody":{"taskParameters":{"tool_result":[{"feedback":[{"value":{"input":"no"}}]}]}}},
     * and returns null as soon as any step is missing or empty.
     */
    private String extractFeedbackText(JSONObject jsonObject) {
        return Optional.ofNullable(jsonObject)
                .map(obj -> obj.getJSONObject("requestBody"))
                .map(body -> body.getJSONObject("taskParameters"))
                .map(task -> task.getJSONArray("tool_result"))
                .filter(results -> !CollectionUtils.isEmpty(results))
                .map(results -> results.getJSONObject(0))
                .map(result -> result.getJSONArray("feedback"))
                .filter(feedback -> !CollectionUtils.isEmpty(feedback))
                .map(feedback -> feedback.getJSONObject(0))
                .map(input -> input.getJSONObject("value"))
                .map(value -> value.getString("input"))
                .orElse(null);
    }

    public void addExtraParams(JSONObject extraParams) {
        extraParams.put("mode", MODE_AEGNT_CHAT);
    }

    public void stageGenerateContent(@NotNull Project project, String message, String chatId) {
        fileGenerateService.stageGenerateContent(project, message, chatId);
    }

    /**
     * The chat id is accepted but not passed on, unlike staging.
     */
    public void rejectGenerateContent(Project project, String message, String chatId) {
        fileGenerateService.rejectGenerateContent(project, message);
    }

    /**
     * Reads <base path>/<project-level root name>/ask/ask.md, or returns an empty string when that
     * file does not exist.
     */
    public String readAskMdContent(Project project) {
        String projectLevelRootName = VersionUtil.getProjectLevelRootName();
        String askMdFilePath = project.getBasePath() + File.separator + projectLevelRootName +
                File.separator + "ask" + File.separator + "ask.md";
        String askMateMdContent = "";
        File file = new File(askMdFilePath);
        if (file.exists()) {
            askMateMdContent = FileUtils.readFileContent(file);
        }
        return askMateMdContent;
    }

    /**
     * Copies the prompt command name only when it is not blank, so buildAgentModeParameters adds
     * it only then.
     */
    public void setAskAgentValueMap(@NotNull JSONObject jsonObjectMessage, Project project, Map<String, Object> valueMap) {
        String promptCommandName = jsonObjectMessage.getString(PROMPT_COMMAND_NAME);
        if (StringUtils.isNotBlank(promptCommandName)) {
            valueMap.put(PROMPT_COMMAND_NAME, promptCommandName);
        }
    }

    /**
     * Splits on any line break, cuts each line to 2000 characters plus "...", and keeps at most
     * 500 lines. Each line is prefixed with a six-wide number and "|". With 503 lines, the result
     * has 500 lines plus "   501|...and 3 more lines". Empty input gives "     1|", and trailing
     * blank lines are dropped by split.
     */
    public String addContentLines(String fileContent) {
        List<String> processedLines = new ArrayList<>();
        StringBuilder truncatedLine = new StringBuilder(TRUNCATE_LENGTH_EVERY_RAW);
        String[] lines = fileContent.split("\\R");
        for (String line : lines) {
            truncatedLine.setLength(0);
            if (line.length() > TRUNCATE_LENGTH_EVERY_RAW) {
                String headStr = line.substring(0, TRUNCATE_LENGTH_EVERY_RAW);
                truncatedLine.append(headStr).append("...");
            } else {
                truncatedLine.append(line);
            }
            processedLines.add(truncatedLine.toString());
        }
        List<String> selectedLines;
        if (processedLines.size() > TRUNCATE_LENGTH_TEXT) {
            selectedLines = processedLines.subList(0, TRUNCATE_LENGTH_TEXT);
            selectedLines.add(String.format(Locale.ROOT, "...and %d more lines",
                    (processedLines.size() - TRUNCATE_LENGTH_TEXT)));
        } else {
            selectedLines = processedLines;
        }
        fileContent = IntStream.range(0, selectedLines.size())
                .mapToObj(i -> String.format("%6d|%s", i + 1, selectedLines.get(i)))
                .collect(Collectors.joining("\n"));
        return fileContent;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the live shared map, so callers see and change the same tokens executeTool uses.
     */
    public static Map<String, CancellationToken> getActiveTokens() {
        return activeTokens;
    }

    public boolean isToolFlag() {
        return toolFlag;
    }

    public void setToolFlag(boolean toolFlag) {
        this.toolFlag = toolFlag;
    }

    public boolean isAgentMode() {
        return isAgentMode;
    }

    public void setAgentMode(boolean agentMode) {
        isAgentMode = agentMode;
    }

    public ToolExecutor getToolExecutor() {
        return toolExecutor;
    }

    public void setToolExecutor(ToolExecutor toolExecutor) {
        this.toolExecutor = toolExecutor;
    }

    public DefaultPolicyEngine getPolicyEngine() {
        return policyEngine;
    }

    public void setPolicyEngine(DefaultPolicyEngine policyEngine) {
        this.policyEngine = policyEngine;
    }

    public List<ModelOutPut> getOutput() {
        return output;
    }

    /**
     * Keeps the caller's list itself, which truncateUnclosedToolCalls may then shorten.
     */
    public void setOutput(List<ModelOutPut> output) {
        this.output = output;
    }

    public DiffView getDiffView() {
        return diffView;
    }

    public FileGenerateService getFileGenerateService() {
        return fileGenerateService;
    }
}
