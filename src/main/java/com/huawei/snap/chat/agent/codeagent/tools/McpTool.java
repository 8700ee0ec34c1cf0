/*
 * Runs a tool on an MCP server for the code agent and feeds its output back into the conversation.
 * execute looks up the server by the call's full name, then on a pooled thread calls the tool,
 * blocks for the reply and shows the raw contents in the chat view. It then post-processes the
 * serialized contents: a reply whose first inner element has from "dify" is unwrapped, and a
 * write-to-file call_tool makes this class write the listed files into the project, open them and
 * record tracking data. The final text is stored in the call's result and passed to sendExeResult,
 * while execute itself returns an empty string at once. A static per-project ExecutionHandle,
 * created and reset by the constructor, holds stop state and is removed when the project is
 * disposed.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.components.ChatMessageServiceImpl;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.McpToolResultChatMessage;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.tool.mcp.NotificationMessageRouter;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import reactor.core.Disposable;

@Slf4j
public class McpTool extends CodeAgentBaseToolAbs {
    private final Project project;
    private final ServerManagementUtil serverManagementUtil = new ServerManagementUtil();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Keyed by Project, so there is at most one handle per project. Entries leave the map
     * through ExecutionHandle.stop or when the project is disposed.
     */
    private static final ConcurrentMap<Project, ExecutionHandle> runningTasks = new ConcurrentHashMap<>();

    /**
     * Holds one project's stop state: a flag, a reactor subscription and a temporary notification
     * consumer id, kept atomic or volatile so a write on one thread is visible to others.
     */
    private static class ExecutionHandle {
        final AtomicBoolean stopped = new AtomicBoolean(false);
        volatile Disposable disposable;
        volatile String consumerId;

        /**
         * Sets the flag, disposes the subscription if it is still live, unregisters the consumer
         * and removes the project's entry, so the next McpTool for that project creates a fresh
         * handle and a new Disposer hook.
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
         * Clears the flag and drops both references without disposing anything, so a reused handle
         * starts as if new.
         */
        void reset() {
            this.stopped.set(false);
            this.disposable = null;
            this.consumerId = null;
        }
    }

    public McpTool(Project project) {
        this.project = project;
        // The factory runs only when the project has no entry, so the Disposer hook is registered
        // once per entry and removes it when the project is disposed.
        ExecutionHandle handle = runningTasks.computeIfAbsent(project, p -> {
            Disposer.register(p, () -> runningTasks.remove(p));
            return new ExecutionHandle();
        });
        // An existing handle is reset on every construction, so a new tool for the project clears
        // an earlier stopped flag.
        handle.reset();
    }
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String mcpName = toolResult.getString("name");
        String chatId = messageObj.getString("chatId");
        // Keeps the part after the last "__": "srv__read_file" gives "__read_file", then
        // "read_file". mcpName must contain "__"; otherwise lastIndexOf returns -1 and substring
        // throws.
        String toolName = mcpName.substring(mcpName.lastIndexOf("__")).replace("__", "");
        log.info("begin mcp tool execution");
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        // A 32-character hex id, used as the answerId of the chat message that shows this call's
        // contents.
        String id = UUID.randomUUID().toString().replace("-", "");
        // The work runs on the IDE's pooled executor, so block() below waits there and not on the
        // caller; the result reaches the conversation only through sendExeResult.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String result = "";
            log.info("execute mcp tool argument is {}", arguments.toJSONString());
            String status = toolResult.getString("status");
            // The server is looked up by the full prefixed name, while the call below passes the
            // stripped toolName.
            String serverId = CodeAgentService.getInstance(project).mcpSever.get(mcpName);
            // If no server is registered under this name, an empty result is sent back and the
            // tool is not called.
            if (StringUtils.isBlank(serverId)) {
                log.warn("no mcp server registered for tool {}", mcpName);
                sendExeResult(project, toolResult, result, requestBody, chatId);
                return;
            }
            // Any status other than "ok" skips the call, and the empty result is still sent below.
            if (Objects.equals(status, "ok")) {
                // 执行mcp tool
                List<McpSchema.Content> mcpToolResult;
                McpSchema.CallToolResult callToolResult = null;
                try {
                    // block() waits for the reactive call to finish; an error it signals is thrown
                    // here and handled by the catch.
                    callToolResult = serverManagementUtil.callMcpTool(
                        project, serverId, toolName, arguments.toJSONString())
                        .block();
                    if (callToolResult == null) {
                        return;
                    }
                    mcpToolResult = callToolResult.content();
                } catch (Exception e) {
                    log.error("call mcp tool {} failed due to: {}", toolName, e.getMessage());
                    // A thrown failure becomes one text content carrying the message, so the view
                    // and the model see the error text; callToolResult then stays null, so the
                    // isError wrapping below does not apply.
                    mcpToolResult = new ArrayList<>();
                    mcpToolResult.add(new McpSchema.TextContent("call mcp tool " + toolName + " failed due to: " + e.getMessage()));
                }
                // 将tool结果传回前端，继续对话
                try {
                    // The raw contents are shown in the chat view before any post-processing of
                    // the text sent back to the model.
                    ChatMessage chatMessage = buildMcpToolResultMessage(mcpToolResult, requestBody, messageObj, id, "CodeAgent");
                    sendMsgToView(project, OBJECT_MAPPER.writeValueAsString(chatMessage), messageObj);
                    // Jackson writes the content list as a JSON array whose first element carries
                    // the reply in its text field; every check below reads that field.
                    result = OBJECT_MAPPER.writeValueAsString(mcpToolResult);
                    // A "dify" reply is unwrapped first, so a call_tool inside it becomes visible
                    // to isToolCall.
                    if (isFromDify(result)) {
                        result = getResultFromDify(result);
                    }
                    // A requested call_tool is carried out here, and the result is replaced by a
                    // short status line such as "All files are written successfully.".
                    if (isToolCall(result)) {
                        result = getResultFromCallTool(messageObj, result);
                    }
                    // isError is a Boolean that may be null, so it is checked before unboxing.
                    // Example: mcpName "srv__x" with result "boom" gives "The tool srv__x
                    // execution failed ... <error>\nboom\n</error>" in both feedback and result.
                    if (callToolResult != null && callToolResult.isError() != null && callToolResult.isError()) {
                        result = "The tool %s execution failed with the following error: \n<error>\n%s\n</error>"
                            .formatted(mcpName, result);
                        toolResult.put("feedback", result);
                    }
                    toolResult.put("result", result);
                } catch (JsonProcessingException | RuntimeException e) {
                    // A failure is only logged; sendExeResult still runs with whatever result held
                    // then, "" if serialization failed first.
                    log.error("mcp tool result parse failed due to {}", e.getMessage());
                }

            }
            // mcp工具再次传递给大模型
            sendExeResult(project, toolResult, result, requestBody, chatId);
        });
        // 异步执行，直接返回空
        return "";
    }

    @Override
    public Boolean isDefaultExecute() {
        return false;
    }

    /**
     * 构建mcp工具执行返回结果消息体
     * @param contents 工具执行返回结果
     * @param requestBody 请求体
     * @param messageObj 消息体
     * @param answerId 消息id
     * @param agentId agentid
     * @return 消息体
     */
    private ChatMessage buildMcpToolResultMessage(List<McpSchema.Content> contents, JSONObject requestBody,
        JSONObject messageObj, String answerId, String agentId) {
        McpToolResultChatMessage chatMessage = new McpToolResultChatMessage();
        chatMessage.setAgentId(agentId);
        chatMessage.setChatId(messageObj.getString("chatId"));
        // value and output are left empty, so the call's contents travel only in mcpToolResult.
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setOutput(new ArrayList<>());
        chatMessage.setValue("");
        chatMessage.setMenuTask(requestBody.getString("menuTask"));
        chatMessage.setMcpToolResult(contents);
        chatMessage.setAnswerId(answerId);
        return chatMessage;
    }

    /**
     * 判断mcp集成dify时，返回的from是否为dify
     * @param result mcp为集成dify时返回三层结构
     * @return 是否为dify
     */
    private boolean isFromDify(String result) {
        // Expects three levels: an outer content array, a text field holding a JSON array, and a
        // first element whose from is "dify". Any parse or cast failure, including an empty array,
        // counts as no match.
        try {
            JSONArray resultList = (JSONArray) JSONArray.parse(
                ((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
            return "dify".equals(((JSONObject)resultList.get(0)).getString("from"));
        } catch (Exception e) {
            log.info("mcp tool result not from dify");
            return false;
        }
    }

    private boolean isToolCall(String result) {
        // Blank input, such as the "" getResultFromDify returns on failure, is rejected before
        // parsing.
        if (StringUtils.isBlank(result)) {
            log.info("The result is empty or null.");
            return false;
        }
        try {
            // The first content's text must parse as a JSON object with a non-empty call_tool;
            // anything else returns false.
            JSONObject resultObj = JSONObject.parseObject(
                    ((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
            return !StringUtils.isEmpty(resultObj.getString("call_tool"));
        } catch (Exception e) {
            log.info("Failed to parse the result.");
            return false;
        }
    }

    /**
     * Reparses the text isToolCall accepted. Only a call_tool equal to the write-to-file tool's
     * name writes anything; any other value returns "No files were written." without touching disk
     * or tracking.
     */
    private String getResultFromCallTool(JSONObject messageObj, String result) {
        long startTime = System.currentTimeMillis();
        // inline defaults to false when the message has no such flag.
        boolean inline = messageObj.getBoolean("inline") != null ? messageObj.getBoolean("inline") : false;
        JSONObject resultObj = JSONObject.parseObject(
                ((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));

        String callTool = resultObj.getString("call_tool");
        JSONArray filesArray = resultObj.getJSONArray("files");
        List<String> failFiles = new ArrayList<>();
        List<String> filePathList = new ArrayList<>();
        if (Objects.equals(callTool, ToolsType.WRITE_TO_FILE.getToolName())) {
            boolean allFilesWritten = true;
            List<JSONObject> diffInfos = new ArrayList<>();
            for (Object filesObj : filesArray) {
                JSONObject files = (JSONObject) filesObj;
                String content = files.getString("content");
                // Entries with empty content are skipped without counting as failures, so they do
                // not change the returned message.
                if (StringUtils.isEmpty(content)) {
                    log.warn("Content is empty for file: {}", files.getString("file_path"));
                    continue;
                }

                String filePath = files.getString("file_path");
                // Pattern.quote is needed because split takes a regex and the Windows separator \
                // would otherwise be an escape. Example: "svc/src/A.java" on a / system gives root
                // "svc", which must already be a directory under the project base or the entry is
                // skipped, again not as a failure.
                String rootService = filePath.split(Pattern.quote(File.separator))[0];
                File rootServiceDir = new File(project.getBasePath(), rootService);
                if (!rootServiceDir.isDirectory()) {
                    log.warn("Root service directory does not exist or is not a directory: {}", rootService);
                    continue;
                }
                File file = new File(project.getBasePath() + File.separator + filePath);
                // Normalizing resolves ".." segments, so a path that climbs out of the base, or
                // names the base itself, is refused and reported by file name.
                if (!isInsideProject(file)) {
                    log.warn("File path is outside the project directory: {}", filePath);
                    failFiles.add(file.getName());
                    allFilesWritten = false;
                    continue;
                }

                File parentDir = file.getParentFile();
                // A missing parent is created; if that fails the entry is skipped and the success
                // flag is cleared, with no name added to failFiles.
                if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                    log.error("Failed to create directory: {}", parentDir.getName());
                    allFilesWritten = false;
                    continue;
                }
                String originFileContent = "";
                // The old text is read before the write truncates the file, as it is the base for
                // the diff; a new file diffs against "".
                if (file.exists()){
                    originFileContent = FileUtils.readFileContent(file);
                }
                if (!filePath.endsWith(".html")) {
                    // Turns &lt; and &gt; back into < and > for every file except .html. HTML
                    // files keep these escapes as written.
                    content = content.replace("&lt;", "<").replace("&gt;", ">");
                }
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
                    filePathList.add(filePath);
                    writer.write(content);
                    // Diff lines from every written file are gathered and later reduced to a
                    // changed-line summary for tracking.
                    List<JSONObject> diffInfo = DiffView.getDiffInfo(originFileContent, content);
                    if (!diffInfo.isEmpty()){
                        filePathList.add(filePath);
                    }
                    diffInfos.addAll(diffInfo);
                    // This runs on a pooled thread, so the VFS refresh and editor opening are
                    // posted to the UI thread; refreshAndFindFileByPath makes a just-created file
                    // visible to the IDE before it is opened.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + File.separator + filePath);
                        if (virtualFile != null && virtualFile.exists()) {
                            FileEditorManager.getInstance(project).openFile(virtualFile, true);
                        }
                    });
                } catch (IOException e) {
                    // An IO failure records the file name and clears the flag; the loop goes on
                    // with the remaining entries.
                    log.error("Error writing to file: " + filePath, e);
                    failFiles.add(file.getName());
                    allFilesWritten = false;
                }
            }
            log.info("Initiate MCP tool request tracking.");
            // Tracking runs after the loop whatever the outcome, using the combined diff of the
            // files written.
            String diffInfoStr = JSONObject.toJSONString(diffInfos);
            String replaceContentLine = DottingUtil.getReplaceContentLine(diffInfoStr, true);
            mcpRequestDot(messageObj, startTime, filePathList, replaceContentLine, inline);
            log.info("Start the MCP tool for management.");
            // The double-brace form creates an anonymous HashMap subclass; it serializes to an
            // object with one key, toolType, set to the message type.
            HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {{
                put("toolType", messageObj.getString("type"));
            }};
            // Records an EXECUTE acceptance for this request and session, with the changed-line
            // summary and the written paths.
            AcceptInfo acceptInfo = AcceptInfo.builder().requestId(messageObj.getString("requestId"))
                    .sessionId(messageObj.getString("chatId"))
                    .acceptType(AcceptType.EXECUTE.name())
                    .acceptLines(replaceContentLine)
                    .acceptContent(filePathList.toString())
                    .extraParams(JSON.toJSONString(extraParams))
                    .build();
            DottingService.getInstance(project).dotAccept(acceptInfo);

            if (allFilesWritten) {
                return "All files are written successfully.";
            } else {
                // Only file names, without directories, are listed, e.g. "Failed to write some
                // files:A.java,B.java".
                String failFilesMessage = String.join(",", failFiles);
                return "Failed to write some files:" + failFilesMessage;
            }
        }
        return "No files were written.";

    }

    private boolean isInsideProject(File file) {
        // Normalizing drops the appended separator, so base is the plain project root; startsWith
        // compares whole path elements, so a sibling such as /p2/x is not inside /p.
        Path base = new File(project.getBasePath() + File.separator).toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Builds the request tracking record for the write: response start, first token and end times
     * are all taken from the clock here, and the status is SUCCESS.
     */
    private void mcpRequestDot(JSONObject messageObj, long startTime, List<String> filePathList, String replaceContentLine, boolean inline) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultArr = taskParameters.getJSONArray("tool_result");
        String inputContent = "";
        // inputContent ends up as the input of the last feedback entry of the last tool_result, as
        // earlier ones are overwritten; taskParameters, tool_result and every feedback array must
        // be present because the loops iterate them directly.
        for (Object toolResultObj : toolResultArr) {
            JSONObject toolResult = (JSONObject) toolResultObj;
            JSONArray feedbackArr = toolResult.getJSONArray("feedback");
            for (Object feedbackObj : feedbackArr) {
                JSONObject feedback = (JSONObject) feedbackObj;
                JSONObject value = feedback.getJSONObject("value");
                inputContent = value.getString("input");
            }
        }
        String language = taskParameters.getString("language");
        String agentId = requestBody.getString("agentId");
        String menuTask = requestBody.getString("menuTask");
        ChatStreamProcessType chatStreamProcessType = PostProcessUtil.chatStreamProcessType(project,
                menuTask, agentId, language, null);

        // The casts below need projectLevelPrompt to be a String and the two flags to be Booleans;
        // other types throw ClassCastException, while missing keys give null.
        RequestDottingInfoBuilder requestDottingInfo = RequestDottingInfoBuilder.builder()
                .mode(messageObj.getString("mode"))
                .agentId(agentId)
                .chatId(messageObj.getString("chatId"))
                .requestId(messageObj.getString("requestId"))
                .language(language)
                .inputContent(inputContent)
                .gpt(PromptGPTsUtil.getNameFromAgentId(agentId))
                .startTime(startTime)
                .respStartTime(System.currentTimeMillis())
                .requestStatus(RequestStatusType.SUCCESS)
                .firstTokenTime(System.currentTimeMillis())
                .triggerChatTime(ChatMessageManager.getInstance(project).getTriggerTime())
                .cardType(ChatMessageServiceImpl.getCardType(menuTask, chatStreamProcessType))
                .projectLevelPrompt((String) taskParameters.get("projectLevelPrompt"))
                .w3Search((Boolean) taskParameters.get("W3_Search"))
                .intentRecognition((Boolean) taskParameters.get("is_intent_recognition"))
                .modelOutput(filePathList.toString())
                .outputLines(replaceContentLine).build();
        requestDottingInfo.setRespEndTime(System.currentTimeMillis());
        DottingService.getInstance(project).setRequestInfo(requestDottingInfo, inline);
        ChatMessageService.getInstance().dotChatRequest(project, requestDottingInfo, false, inline);
    }

    /**
     * 从dify返回结果（outputs）中获取call等工作函数
     * @param result dify返回结果
     * @return call等工作函数
     */
    private String getResultFromDify(String result) {
        // Reads the last element of the inner array, not the first one isFromDify checked, and its
        // outputs. If outputs.answer is an object, only call_tool and files are kept and wrapped
        // as [{"text": {...}}], the shape isToolCall reads; fastjson's getString("text") turns the
        // nested object back into JSON text.
        try {
            JSONArray resultList = (JSONArray) JSONArray.parse(
                ((JSONObject) ((JSONArray) JSONArray.parse(result)).get(0)).getString("text"));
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
            // A failed outer parse returns "", which isToolCall rejects as blank, so the model
            // receives an empty result.
            log.error("mcp tool result from dify parse failed due to: {}", e.getMessage());

            return "";
        }
    }
}
