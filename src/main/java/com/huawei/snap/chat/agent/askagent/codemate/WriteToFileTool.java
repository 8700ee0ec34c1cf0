/*
 * Handles the write-to-file tool: it previews proposed content in a diff, forwards tool results
 * back to the model, saves accepted content, and reports line counts. The DiffView held by
 * AgentService is shared state. preview fills it through showWriteDiffDialog, and
 * saveDiffContentToLocal later writes from it or falls back to the file on disk. execute branches
 * on the agent type. Code and ask agents rebuild the write_to_file entries of a batch of tool
 * results and resend the request. Other agents go through saveGenerateContent on the UI thread,
 * which saves, opens the file, posts a RETURN_SAVE_CONTENT chat message and reports usage.
 * updateCodeLine and extractContent count generated lines for reporting.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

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

public class WriteToFileTool implements BashTool{

    private static final Logger log = LoggerFactory.getLogger(WriteToFileTool.class);

    /**
     * DOTALL lets the reluctant .*? span lines, so each SEARCH pairs with its nearest REPLACE and
     * two blocks in one diff give two matches.
     */
    private static final Pattern DIFF_PATTERN = Pattern.compile("<<<<<<< SEARCH(.*?)>>>>>>> REPLACE", Pattern.DOTALL);

    /**
     * Obtained as a project-level service.
     */
    public static WriteToFileTool getInstance(@NotNull Project project) {
        return project.getService(WriteToFileTool.class);
    }

    @Override
    public void getPermissions() {
        return;
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder info) {
        // Only the presence of the diffView key is checked; the DiffView itself comes from
        // AgentService.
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

        // Starts null, so the lookup below always runs; a path FileUtils cannot resolve to a
        // VirtualFile is marked as outside the workspace.
        Boolean isWorkSpace = null;
        if(params != null) {
            String filePath = params.getString("path");
            String content = params.getString("content");
            // A missing path or empty content ends the preview silently, without showing a diff.
            if(StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)){
                return ;
            }
            // HTML entities are decoded only for non-.html targets, so HTML files keep them as
            // written. For example, "if (a &lt; b &gt; c)" becomes "if (a < b > c)".
            if(!filePath.endsWith(".html")){
                if(content.contains("&lt;")){
                    content=content.replace("&lt;","<");
                }
                if(content.contains("&gt;")){
                    content=content.replace("&gt;", ">");
                }
            }

            if(isWorkSpace == null) {
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                isWorkSpace = (fileByPath != null);
            }

            JSONObject arguments = toolUse.getArguments();
            // Stores the workspace flag on the tool-use arguments.
            arguments.put("in_workspace", isWorkSpace);
            // The dialog shows the decoded content, while the arguments keep the content as the
            // model sent it.
            diffView.showWriteDiffDialog(filePath,content);
            // compute overwrites any earlier writeFilePath with the absolute form of this path.
            info.getAgentParams().compute("writeFilePath",(k, v) -> FileUtils.getAbsolutePath(filePath,project));
        }

    }

    @Override
    public void rollback() {
        return;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");

        // Code and ask agents handle a whole batch of tool results here; every other agent goes
        // through saveGenerateContent.
        if(AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project,agentId)) {

            ChatMessageManager.getInstance(project).setToolFlag(true);
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");

            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            if(taskParameters == null){
                return;
            }

            // Only write_to_file entries are copied into objects, so results of other tools are
            // dropped from the list sent onward.
            JSONArray toolResults = taskParameters.getJSONArray("tool_result");

            JSONArray objects = new JSONArray();
            for (Object object : toolResults) {

                JSONObject toolResult = (JSONObject)object;

                boolean equals = Objects.equals(toolResult.getString("name"), ToolsType.WRITE_TO_FILE.getToolName());
                if (!equals){
                    continue;
                }

                JSONObject arguments = toolResult.getJSONObject("arguments");
                String content = arguments.getString("content");
                String path = arguments.getString("path");

                String status = toolResult.getString("status");
                // A status of "ok" reports the written content; any other status, including a
                // missing one, reports an empty string.
                if(Objects.equals(status, "ok")){
                    dotSave(messageObj, content, project, false);
                }else {
                    dotSave(messageObj, "", project, false);
                }

                // 构建ToolExcResult
                AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, content);
                objects.add(agentToolResult);

                log.info("execute codeHub dot start");
                // Sends one report for each write_to_file result, using that result's path and
                // content.
                CodeHubMsgReportHelper.sendCodeHubReport(messageObj,project, path, content);
                log.info("execute codeHub dot end");

            }

            // Replaces the incoming tool_result list with the built AgentToolResult objects.
            taskParameters.put("tool_result",objects);
            requestBody.put("currentMode",messageObj.getString("currentMode"));
            requestBody.put("diffViewPreview", diffViewPreview);
            requestBody.put("taskParameters",taskParameters);
            requestBody.put("value",buildExecuteSuccessValue(messageObj));

            sendModelRequest(project, requestBody.toJSONString());
        }else {
            // Saving is deferred to the UI thread, so execute returns before the model request is
            // sent.
            ApplicationManager.getApplication().invokeLater(() -> {

                ToolResult toolResult1 = saveGenerateContent(messageObj,project);

                JSONArray objects = new JSONArray();
                objects.add(toolResult1);

                // This branch puts a single ToolResult under tool_results on the request body
                // itself, not under taskParameters.
                requestBody.put("tool_results",objects);
                sendModelRequest(project, requestBody.toJSONString());
            });
        }

    }

    /**
     * An operation of "no" (any case) counts as success without writing, and its text becomes the
     * result. Any other operation saves the diff content and opens the file. The finally block
     * builds the ToolResult and posts the chat message whatever happened, so a thrown exception
     * still yields a "fail" result.
     */
    public ToolResult saveGenerateContent(JSONObject messageObj, Project project) {
        if (messageObj == null) {
            log.error("saveGenerateContent messageObj is null");
        }
        JSONObject arguments = messageObj.getJSONObject("arguments");

        String operation = messageObj.getString("operation");
        if (arguments == null) {
            log.error("saveGenerateContent arguments is null");
        }
        String excResult = "";
        // Stays "fail" unless the try block reaches its last statement.
        String excType = "fail";

        ToolResult toolResult = null;
        try {
            if (StringUtils.equalsIgnoreCase("no", operation)) {
                excType = "success";
                excResult = operation;
            } else {

                String agentId = messageObj
                        .getJSONObject("requestBody")
                        .getString("agentId");

                String path = arguments.getString("path");
                // The saved content becomes the result text sent back with the tool result.
                excResult = saveDiffContentToLocal(path,project);

                // Opening the editor is queued on the UI thread, after this method has already
                // built its result.
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                    if(fileByPath != null && fileByPath.exists()) {
                        log.info("open file {} after save generate content", path);
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    }
                });

                String finalSaveContent = excResult;

                // Core code agents report the saved content on the shared app executor, off the
                // calling thread.
                if (AgentUtil.isCoreCodeAgent(agentId)) {
                    String finalContent = finalSaveContent;

                    AppExecutorUtil.getAppExecutorService().submit(() -> {
                        dotSave(messageObj, finalContent, project, false);
                    });
                }

                // GTS agents report the diff between the DiffView's original left-side text and
                // the saved content.
                if (AgentUtil.isGTSCodeAgent(agentId)) {
                    // 查询agent采纳目标文件代码行
                    try {
                        DiffView diffView = AgentService.getInstance(project).getDiffView();
                        String leftOriginContent = diffView.getLeftOriginContent();

                        List<JSONObject> diffInfos = DiffView.getDiffInfo(leftOriginContent, finalSaveContent);
                        String acceptDiffInfoStr = JSONObject.toJSONString(diffInfos);
                        String acceptLineNum = DottingUtil.getReplaceContentLine(acceptDiffInfoStr, true);

                        String modelOutputLineNum = diffView.getModelOutPutLine();

                        // Example: acceptLineNum "12" and modelOutputLineNum "8" give 12 > 8, so
                        // the model output content is reported instead, unless it is blank. If
                        // either count is blank, the diff info is kept. A non-numeric count throws
                        // and is caught below.
                        if (StringUtils.isNotBlank(modelOutputLineNum) && StringUtils.isNotBlank(acceptLineNum)
                                    && Integer.parseInt(acceptLineNum) > Integer.parseInt(modelOutputLineNum)) {
                            acceptDiffInfoStr = StringUtils.isBlank(diffView.getModelOutPutContent())
                                                        ? acceptDiffInfoStr : diffView.getModelOutPutContent();
                        }

                        String finalAcceptDiffInfoStr = acceptDiffInfoStr;

                        AppExecutorUtil.getAppExecutorService().submit(() -> {
                            dotSave(messageObj, finalAcceptDiffInfoStr, project, true);
                        });
                    } catch (Exception e) {
                        // Failures in GTS reporting are only logged and do not stop the save from
                        // counting as success.
                        log.error("get file content error", e);
                    }

                }
                excType = "success";
            }
        } catch (Exception e) {
            log.error("save generate content error ", e);
        } finally {


            // Null arguments are sent as "{}".
            String argumentsStr = arguments == null ? "{}" : arguments.toJSONString();
            toolResult = buildToolExcResult(excType, excResult, argumentsStr, ToolsType.WRITE_TO_FILE.getToolName());

            String chatMessage = buildResponseMessage(ChatMessagePostType.RETURN_SAVE_CONTENT.getType(), toolResult);

            ChatMessageManager.getInstance(project).sendChatMessage(chatMessage,false,false);
        }

        return toolResult;
    }

    /**
     * Returns "" when there is no DiffView. If the DiffView reports original content,
     * updateFileContent writes the file and its result is returned, then the DiffView is disposed.
     * Otherwise the file is opened and its current content is read and returned.
     */
    public String saveDiffContentToLocal(String path, Project project){

        String saveContent="";
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView != null) {
            if (diffView.isOriginalContent()) {
                saveContent = diffView.updateFileContent(path);
                diffView.dispose();
            }else {

                VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                if(fileByPath != null && fileByPath.exists()) {
                    log.info("open file {} after save generate content", path);
                    ApplicationManager.getApplication().invokeLater(() -> {
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    });
                }
                saveContent =FileUtils.getFileContent(fileByPath,project);
            }
        }

        return saveContent;
    }

    /**
     * Compares the file's current text with the model's content through
     * diffView.updateAgentOutputInfo. The target text stays "" when the path has no VirtualFile or
     * Document.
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
            // ReadAction.compute wraps the document lookup so it runs under a read lock.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
            if (originDocument != null) {
                targetText = originDocument.getText();
            }
        }

        // 报错代码行数/修改代码行数 文件内容/生成内容
        String modelOutputContent = arguments.getString("content");
        // Whitespace-only content passes the earlier isEmpty check but stops here.
        if (StringUtils.isBlank(modelOutputContent)) {
            log.error("replaceCodeLine, modelOutputContent is null");
            return;
        }

        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, modelOutputContent);
    }

    /**
     * For replace_in_file, sums the line counts of each block's replacement part; for any other
     * tool, counts the lines of content. Returns "0" when there is nothing to count.
     */
    public String updateCodeLine(ModelOutPut item, String toolName) {
        JSONObject arguments = item.getArguments();
        if (ToolsType.REPLACE_IN_FILE.getToolName().equals(toolName)) {
            int codeLine = 0;
            if (arguments == null || StringUtils.isEmpty(arguments.getString("diff"))) {
                return "0";
            }

            String diff = arguments.getString("diff");
            List<String> contentList = extractContent(diff);
            for (String content : contentList) {
                // Example: two blocks whose replacement parts count 3 and 2 lines give "5"; blank
                // parts add 0.
                codeLine += (StringUtils.isNotBlank(content) ? Integer.parseInt(DottingUtil.getContentLine(content)) : 0);
            }

            return String.valueOf(codeLine);
        } else {
            String content = arguments.getString("content");
            return StringUtils.isNotBlank(content) ? DottingUtil.getContentLine(content) : "0";
        }
    }

    /**
     * 使用正则表达式匹配并提取diff字符串中的content部分
     *
     * @param input
     * @return java.util.List<java.lang.String>
     */
    public List<String> extractContent(String input) {
        // Keeps the text after "=======" up to ">>>>>>> REPLACE", including its leading newline.
        // For example, "<<<<<<< SEARCH\na\n=======\nb\n>>>>>>> REPLACE" yields "\nb\n". Blocks
        // without a separator are skipped, and null input throws inside the try, so it returns an
        // empty list.
        try {
            List<String> contents = new ArrayList<>();
            Matcher matcher = DIFF_PATTERN.matcher(input);
            while (matcher.find()) {
                String content = matcher.group(1);
                int index = content.indexOf("=======");
                if (index >= 0) {
                    contents.add(content.substring(index + "=======".length()));
                }
            }
            return contents;
        } catch (Exception e) {
            log.error("extractContent error", e);
            return Collections.emptyList();
        }
    }

}
