/*
 * Handles a write-to-file tool call from a chat agent in two phases. preview unescapes the
 * proposed content, records whether the path resolves to a project file, shows the content in the
 * project's DiffView dialog and stores the absolute path for dotting. execute receives the chat
 * message afterwards. For agents that are neither code nor ask agents, it saves the DiffView
 * content to disk, reports the outcome to the chat and resends the request with the tool result.
 * For code or ask agents, it rewrites the returned tool results, dots each write and resends the
 * request. updateCodeLine and extractContent count lines of model output for reporting.
 */
package com.huawei.snap.chat.tool;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state, so all shared state lives in the project's AgentService DiffView
 * that preview fills and saveGenerateContent later reads.
 */
public class WriteToFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(WriteToFileTool.class);
    /**
     * DOTALL lets the group span newlines, and the reluctant quantifier makes each SEARCH…REPLACE
     * block a separate match, so an input with two blocks yields two finds.
     */
    private static Pattern DIFF_PATTERN = Pattern.compile("<<<<<<< SEARCH(.*?)>>>>>>> REPLACE", Pattern.DOTALL);

    /**
     * Resolves the project-level service, so each project gets its own instance.
     */
    public static WriteToFileTool getInstance(@NotNull Project project) {
        return project.getService(WriteToFileTool.class);
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("write to file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("write to file tool, diffView instance is null");
            return;
        }
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("write to file tool, no argument");
            return;
        }
        Boolean isWorkSpace = null;
        // 展示临时文件
        if (params != null) {
            String filePath = params.getString("path");
            String content = params.getString("content");
            // An empty path or empty content ends the preview before any dialog opens or any
            // argument is changed.
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
                return;
            }
            // Entity unescaping is skipped for HTML files, where "&lt;" and "&gt;" may be meant
            // literally.
            if (!filePath.endsWith(".html")) {
                if (content.contains("&lt;")) {
                    content = content.replace("&lt;", "<");
                }
                if (content.contains("&gt;")) {
                    content = content.replace("&gt;", ">");
                }
            }
            // The flag is true only when FileUtils resolves the path to a VirtualFile in this
            // project.
            if (isWorkSpace == null) {
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                isWorkSpace = fileByPath != null;
            }

            // Writes the flag into the arguments that toolUse returns, so code that later reads
            // this tool call can see "in_workspace".
            JSONObject arguments = toolUse.getArguments();
            arguments.put("in_workspace", isWorkSpace);

            // The dialog receives the unescaped content, not the raw model text.
            diffView.showWriteDiffDialog(filePath, content);

            // compute replaces any earlier "writeFilePath" entry, so only the last previewed file
            // is kept for dotting.
            requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v) -> {
                return FileUtils.getAbsolutePath(filePath, project);
            });
        }
    }


    @Override
    public void execute(JSONObject messageObj, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        String chatId = messageObj.getString("chatId");
        if (!AgentUtil.isCodeAgent(agentId) && !AgentUtil.isAskAgent(project, agentId)) {
            // The save, the reporting and the follow-up request are queued together on the UI
            // thread. The request is built only after saveGenerateContent has produced its
            // ToolResult.
            ApplicationManager.getApplication().invokeLater(() -> {
                ToolResult toolResult = saveGenerateContent(messageObj, project);
                JSONArray resultList = new JSONArray();
                resultList.add(toolResult);
                requestBody.put("tool_results", resultList);
                sendModelRequest(project, requestBody.toJSONString());
            });
        } else {
            // The tool flag is set before the request is resent, so ChatMessageManager can tell
            // that the next model turn follows a tool call.
            ChatMessageManager.getInstance(project).setToolFlag(true);
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            if (taskParameters == null) {
                return;
            }
            JSONArray toolResults = taskParameters.getJSONArray("tool_result");
            JSONArray objects = new JSONArray();
            // Only entries named after WRITE_TO_FILE are kept. Because objects replaces
            // tool_result below, entries for every other tool are dropped from the resent request.
            for (Object object : toolResults) {
                JSONObject toolResult = (JSONObject) object;
                if (!Objects.equals(toolResult.getString("name"), ToolsType.WRITE_TO_FILE.getToolName())) {
                    continue;
                }
                JSONObject arguments = toolResult.getJSONObject("arguments");
                String content = arguments.getString("content");
                String path = arguments.getString("path");
                String status = toolResult.getString("status");
                // A write whose status is not "ok" is still dotted, but with empty content, so
                // failed writes report no lines.
                if (Objects.equals(status, "ok")) {
                    dotSave(messageObj, content, project, false);
                } else {
                    dotSave(messageObj, "", project, false);
                }
                AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, content);
                objects.add(agentToolResult);

                log.info("execute codeHub dot start");
                CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, path, content);
                log.info("execute codeHub dot end");
            }
            // The rewritten list holds AgentToolResult objects in the order the write entries
            // appeared.
            taskParameters.put("tool_result", objects);
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("diffViewPreview", diffViewPreview);
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            sendModelRequest(project, requestBody.toJSONString());
        }
    }

    public ToolResult saveGenerateContent(JSONObject messageObj, Project project) {
        // The outcome starts as "fail" with an empty result. It becomes "success" only when the
        // declined branch or the full save branch finishes.
        String excResult;
        String excType;
        if (Objects.isNull(messageObj)) {
            log.error("saveGenerateContent messageObj is null");
        }
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String operation = messageObj.getString("operation");
        if (Objects.isNull(arguments)) {
            log.error("saveGenerateContent arguments is null");
        }
        excResult = "";
        excType = "fail";
        ToolResult toolResult;
        try {
            // An operation of "no", in any case, means the user declined to save. No file is
            // touched, and the result is "success" with "no" as its text.
            if (StringUtils.equalsIgnoreCase("no", operation)) {
                // 点击不保存，不执行以下内容
                excType = "success";
                excResult = operation;
            } else {
                String agentId = messageObj.getJSONObject("requestBody").getString("agentId");
                String path = arguments.getString("path");
                // 将展示的生成内容更新到本地文件中
                excResult = saveDiffContentToLocal(path, project);

                // 引导用户 看到所有代码变更后判断是否接受/拒绝代码变更
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                    if (fileByPath != null && fileByPath.exists()) {
                        log.info("open file {} after save generate content", path);
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    }
                });

                // 上报代码变更行为
                String finalSaveContent = excResult;
                // Core code agents report the full saved content on the application executor, off
                // the UI thread.
                if (AgentUtil.isCoreCodeAgent(agentId)) {
                    // 核心so版本上报变更
                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        dotSave(messageObj, finalSaveContent, project, false);
                    });
                }

                if (AgentUtil.isGTSCodeAgent(agentId)) {
                    // 开发者版本上报变更
                    try {
                        DiffView diffView = AgentService.getInstance(project).getDiffView();
                        String leftOriginContent = diffView.getLeftOriginContent();
                        // The accepted changes are the diff between the DiffView's original
                        // left-side text and the content just saved.
                        List<JSONObject> diffInfos = DiffView.getDiffInfo(leftOriginContent, finalSaveContent);
                        String acceptDiffInfoStr = JSONObject.toJSONString(diffInfos);

                        //点击接受的采纳量大于总模型输出量，采纳量取成输出量
                        String acceptLineNum = DottingUtil.getReplaceContentLine(acceptDiffInfoStr, true);
                        String modelOutputLineNum = diffView.getModelOutPutLine();
                        // Caps acceptance at the model output. For example, if the diff counts 30
                        // accepted lines but the model produced 20, the stored model-output
                        // content is reported instead, unless it is blank.
                        if (StringUtils.isNotBlank(modelOutputLineNum) && StringUtils.isNotBlank(acceptLineNum)
                                && Integer.parseInt(acceptLineNum) > Integer.parseInt(modelOutputLineNum)) {
                            acceptDiffInfoStr = StringUtils.isBlank(diffView.getModelOutPutContent()) ? acceptDiffInfoStr : diffView.getModelOutPutContent();
                        }
                        String finalAcceptDiffInfoStr = acceptDiffInfoStr;
                        AppExecutorUtil.getAppExecutorService().submit(() -> {
                            dotSave(messageObj, finalAcceptDiffInfoStr, project, true);
                        });
                    } catch (Exception e) {
                        log.error("get file content error", e);
                    }
                }
                excType = "success";
            }
        } catch (Exception e) {
            log.error("save generate content error ", e);
        } finally {
            // Runs on every path, including failures, so the chat always gets a
            // RETURN_SAVE_CONTENT message; excType stays "fail" unless a branch reached its
            // success assignment. A null arguments object is sent as "{}".
            String argumentsStr = arguments == null ? "{}" : arguments.toJSONString();
            toolResult = buildToolExcResult(excType, excResult, argumentsStr, ToolsType.WRITE_TO_FILE.getToolName());

            String chatMessage = buildResponseMessage(ChatMessagePostType.RETURN_SAVE_CONTENT.getType(), toolResult);
            ChatMessageManager.getInstance(project).sendChatMessage(chatMessage, false, false);
        }
        return toolResult;
    }

    public String saveDiffContentToLocal(String path, Project project) {
        // Returns an empty string when the project has no DiffView.
        String saveContent = "";
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView != null) {
            // When the DiffView still holds its original content, the file is written through
            // updateFileContent and the view is then disposed. Otherwise the file's current
            // content is read back and opened in an editor.
            if (diffView.isOriginalContent()) {
                saveContent = diffView.updateFileContent(path);
                diffView.dispose();
            } else {
                VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                if (fileByPath != null && fileByPath.exists()) {
                    log.info("open file {} after save generate content", path);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    });
                }
                // Reads the file even when fileByPath is null, so the result then depends on how
                // FileUtils handles a missing file.
                saveContent = FileUtils.getFileContent(fileByPath, project);
            }
        }
        return saveContent;
    }

    /**
     * Feeds the DiffView the file's current text next to the model's proposed content for dotting.
     * If the file cannot be found, the current text is an empty string.
     */
    public void replaceCodeLine(ModelOutPut item, RequestDottingInfoBuilder requestDottingInfo, Project myProject, DiffView diffView) {
        JSONObject arguments = item.getArguments();
        String originFilePath = arguments.getString("path");
        String content = arguments.getString("content");
        if (StringUtils.isEmpty(content)) {
            log.error("replaceCodeLine, content is null");
            return;
        }

        String targetText = "";
        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);
        if (srcFile != null) {
            // Document access goes through ReadAction.compute so that it holds the platform read
            // lock.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
            if (originDocument != null) {
                targetText = originDocument.getText();
            }
        }
        String modelOutputContent = arguments.getString("content");
        // This second check also rejects whitespace-only content, which the earlier isEmpty check
        // lets through.
        if (StringUtils.isBlank(modelOutputContent)) {
            log.error("replaceCodeLine, modelOutputContent is null");
            return;
        }
        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, modelOutputContent);
    }

    /**
     * Returns a line count as a string. For REPLACE_IN_FILE it sums the lines of every replacement
     * part, so blocks of 3 and 5 lines give "8". Any other tool counts the lines of "content".
     * Missing or blank input gives "0".
     */
    public String updateCodeLine(ModelOutPut item, String toolName) {
        JSONObject arguments = item.getArguments();
        if (ToolsType.REPLACE_IN_FILE.getToolName().equals(toolName)) {
            if (arguments == null || StringUtils.isEmpty(arguments.getString("diff"))) {
                return "0";
            }
            String diff = arguments.getString("diff");
            List<String> contentList = extractContent(diff);
            int codeLine = 0;
            for (String content : contentList) {
                // Integer.parseInt assumes DottingUtil.getContentLine returns a decimal string.
                // Blank parts add nothing.
                codeLine += StringUtils.isNotBlank(content) ? Integer.parseInt(DottingUtil.getContentLine(content)) : 0;
            }
            return String.valueOf(codeLine);
        } else {
            String content = arguments.getString("content");
            return StringUtils.isNotBlank(content) ? DottingUtil.getContentLine(content) : "0";
        }
    }

    /**
     * For each block, collects the text after "=======" up to the REPLACE marker, so "<<<<<<<
     * SEARCH\na\n=======\nb\n>>>>>>> REPLACE" yields "\nb\n", with its surrounding newlines kept.
     */
    public List<String> extractContent(String input) {
        try {
            List<String> contents = new ArrayList<>();
            Matcher matcher = DIFF_PATTERN.matcher(input);
            while (matcher.find()) {
                String content = matcher.group(1);
                int separatorIndex = content.indexOf("=======");
                // keep only the replacement part after the separator
                if (separatorIndex >= 0) {
                    contents.add(content.substring(separatorIndex + "=======".length()));
                }
            }
            return contents;
        } catch (Exception e) {
            log.error("extractContent error", e);
            return Collections.emptyList();
        }
    }
}
