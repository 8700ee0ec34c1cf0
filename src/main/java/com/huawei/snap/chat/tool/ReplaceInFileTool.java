package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * replace_in_file tool: the model sends SEARCH/REPLACE blocks for a file; the blocks are shown as a diff against the
 * file, and applied to it once the user accepts.
 */
public class ReplaceInFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ReplaceInFileTool.class);

    /**
     * Non-greedy and DOTALL, so several blocks in one diff match one by one and their texts may
     * span lines. The optional line breaks next to each marker are left out of the search and
     * replace texts.
     */
    private static final Pattern BLOCK_PATTERN = Pattern.compile(
        "<<<<<<< SEARCH\\r?\\n?(.*?)\\r?\\n?=======\\r?\\n?(.*?)\\r?\\n?>>>>>>> REPLACE", Pattern.DOTALL);

    /**
     * The same idea in tag form; any white space may sit between the two tags.
     */
    private static final Pattern TAG_BLOCK_PATTERN = Pattern.compile(
        "<old_string>(.*?)</old_string>\\s*<new_string>(.*?)</new_string>", Pattern.DOTALL);

    public static ReplaceInFileTool getInstance(@NotNull Project project) {
        return project.getService(ReplaceInFileTool.class);
    }

    /**
     * Splits the diff argument into its blocks, in order. Both the "<<<<<<< SEARCH / ======= / >>>>>>> REPLACE" form
     * and the "<old_string>/<new_string>" form are read; text outside blocks is ignored.
     *
     * @param diff diff argument of the tool
     * @return the blocks, empty when none is found
     */
    public static List<ReplaceBlock> parseDiffBlocks(String diff) {
        List<ReplaceBlock> blocks = new ArrayList<>();
        if (StringUtils.isEmpty(diff)) {
            return blocks;
        }
        Matcher matcher = BLOCK_PATTERN.matcher(diff);
        while (matcher.find()) {
            blocks.add(new ReplaceBlock(matcher.group(1), matcher.group(2)));
        }
        // The tag form is read only when no marker block was found, so a diff mixing both forms
        // yields only the marker blocks.
        if (blocks.isEmpty()) {
            Matcher tagMatcher = TAG_BLOCK_PATTERN.matcher(diff);
            while (tagMatcher.find()) {
                blocks.add(new ReplaceBlock(trimOneNewLine(tagMatcher.group(1)), trimOneNewLine(tagMatcher.group(2))));
            }
        }
        return blocks;
    }

    /**
     * Removes at most one "\n" at each end: "\nfoo\n\n" becomes "foo\n".
     */
    private static String trimOneNewLine(String text) {
        String result = text.startsWith("\n") ? text.substring(1) : text;
        return result.endsWith("\n") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * Whether every non-empty search text of the blocks is found in the text: as it is, or else with any run of white
     * space matching any other run (the model often changes indentation or line ends).
     *
     * @param blocks blocks of the diff
     * @param text file text
     * @return true when all search texts are found
     */
    public static boolean isContainsSearchTextByRe(List<ReplaceBlock> blocks, String text) {
        // "\r" is dropped on both sides so CRLF file text still matches LF search text. A null
        // text is treated as empty.
        String content = text == null ? "" : text.replace("\r", "");
        for (ReplaceBlock block : blocks) {
            String search = block.getSearch() == null ? "" : block.getSearch().replace("\r", "");
            // A blank search text counts as found.
            if (search.isBlank() || content.contains(search)) {
                continue;
            }
            // Words are quoted and joined by "\s+": "if (a)\n  b();" becomes
            // \Qif\E\s+\Q(a)\E\s+\Qb();\E. At least one white space character is still needed
            // where the search had one, so "if(a)" does not match "if (a)".
            String[] words = search.trim().split("\\s+");
            StringBuilder regex = new StringBuilder();
            for (String word : words) {
                if (regex.length() > 0) {
                    regex.append("\\s+");
                }
                regex.append(Pattern.quote(word));
            }
            // One block that cannot be found makes the whole check false.
            if (!Pattern.compile(regex.toString()).matcher(content).find()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project,
        RequestDottingInfoBuilder requestDottingInfo) {
        // Previews only when the caller put a "diffView" key in the parameters.
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("replace in file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("replace in file tool, diffView instance is null");
            return;
        }
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("replace in file tool, no argument");
            return;
        }
        String filePath = params.getString("path");
        String diff = params.getString("diff");
        if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(diff)) {
            return;
        }
        // Writes "in_workspace" into the tool-use arguments, so later readers of those arguments
        // see whether the path resolves to a project file.
        params.put("in_workspace", FileUtils.getFileByPath(filePath, project) != null);
        diffView.showReplaceDiffDialog(filePath, diff, requestDottingInfo);
        // Overwrites any earlier value with the absolute path.
        requestDottingInfo.getAgentParams().compute("writeFilePath",
            (k, v) -> FileUtils.getAbsolutePath(filePath, project));
    }

    /**
     * Works out the file text after the blocks and records the changed lines in the dotting info.
     *
     * @param item tool use of the model
     * @param myProject project
     * @param requestDottingInfo dotting info of the request
     * @param diffView diff view of the agent
     */
    public void replaceCodeLine(ModelOutPut item, Project myProject, RequestDottingInfoBuilder requestDottingInfo,
        DiffView diffView) {
        JSONObject arguments = item.getArguments();
        if (arguments == null || diffView == null) {
            return;
        }
        String originFilePath = arguments.getString("path");
        String diff = arguments.getString("diff");
        if (StringUtils.isEmpty(originFilePath) || StringUtils.isEmpty(diff)) {
            log.error("replaceCodeLine, path or diff is empty");
            return;
        }
        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);
        if (srcFile == null) {
            return;
        }
        Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
        if (originDocument == null) {
            return;
        }
        // "\r" is removed so search texts without "\r" can match.
        String targetText = originDocument.getText().replace("\r", "");
        for (ReplaceBlock block : parseDiffBlocks(diff)) {
            String replace = block.getReplace();
            // Escaped angle brackets in the replace text become real ones, e.g.
            // "List&lt;String&gt;" becomes "List<String>". In .html files they are kept as
            // entities, and search texts are never unescaped.
            if (!originFilePath.endsWith(".html")) {
                replace = replace.replace("&lt;", "<").replace("&gt;", ">");
            }
            // For an empty file the replace text becomes the whole content and the search text is
            // ignored.
            if (targetText.isEmpty()) {
                targetText = replace;
                continue;
            }
            // Blocks apply in order, each to the result of the one before, so a later search text
            // must match the text after the earlier replacements.
            targetText = diffView.replaceBySearchText(targetText, block.getSearch(), replace, 0);
        }
        // The changed lines come from the file's current content compared with the computed text.
        diffView.updateAgentOutputInfo(requestDottingInfo, FileUtils.getFileContent(srcFile, myProject), targetText);
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // Agents other than code and ask agents save the shown diff on the UI thread and send the single result back.
        if (!AgentUtil.isCodeAgent(agentId) && !AgentUtil.isAskAgent(project, agentId)) {
            // The save and the reply run later on the UI thread; execute returns before the result
            // is sent.
            ApplicationManager.getApplication().invokeLater(() -> {
                ToolResult toolResult = saveReplaceContent(messageObj, project);
                JSONArray resultList = new JSONArray();
                resultList.add(toolResult);
                requestBody.put("tool_results", resultList);
                sendModelRequest(project, requestBody.toJSONString());
            });
            return;
        }
        ChatMessageManager.getInstance(project).setToolFlag(true);
        boolean diffViewPreview = messageObj.getBooleanValue("diffViewPreview");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // Without taskParameters nothing is sent back to the model.
        if (taskParameters == null) {
            return;
        }
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        JSONArray objects = new JSONArray();
        for (Object object : toolResults) {
            JSONObject toolResult = (JSONObject) object;
            // Results of other tools are not copied into objects, so they are dropped when
            // tool_result is replaced below.
            if (!Objects.equals(toolResult.getString("name"), ToolsType.REPLACE_IN_FILE.getToolName())) {
                continue;
            }
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String diff = arguments.getString("diff");
            String path = arguments.getString("path");
            // Only status "ok" counts as accepted.
            boolean accepted = Objects.equals(toolResult.getString("status"), "ok");
            // A declined change is reported with empty content so no change is counted for it.
            dotSave(messageObj, accepted ? diff : "", project, false);
            objects.add(buildAgentToolExcResult(toolResult, diff));
            CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, path, diff);
        }
        taskParameters.put("tool_result", objects);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        requestBody.put("diffViewPreview", diffViewPreview);
        requestBody.put("taskParameters", taskParameters);
        requestBody.put("value", buildExecuteSuccessValue(ToolsType.REPLACE_IN_FILE.getToolName()));
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Saves the diff shown for the file (unless the user chose "no") and tells the chat the result.
     *
     * @param messageObj message of the web view
     * @param project project
     * @return result of the tool
     */
    public ToolResult saveReplaceContent(JSONObject messageObj, Project project) {
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String operation = messageObj.getString("operation");
        String excType = "fail";
        String excResult = "";
        try {
            // "no" in any case writes nothing and is reported as success with "no" as the result.
            if (StringUtils.equalsIgnoreCase("no", operation)) {
                excType = "success";
                excResult = operation;
            } else {
                String path = arguments.getString("path");
                excResult = WriteToFileTool.getInstance(project).saveDiffContentToLocal(path, project);
                // The editor opens later on the UI thread, and only if the file exists by then.
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile fileByPath = FileUtils.getFileByPath(path, project);
                    if (fileByPath != null && fileByPath.exists()) {
                        FileEditorManager.getInstance(project).openFile(fileByPath, true);
                        refreshOpenFiles();
                    }
                });
                excType = "success";
            }
        } catch (RuntimeException e) {
            log.error("save replace content error ", e);
        }
        ToolResult toolResult = buildToolExcResult(excType, excResult,
            arguments == null ? "" : arguments.toJSONString(), ToolsType.REPLACE_IN_FILE.getToolName());
        ChatMessageManager.getInstance(project).sendChatMessage(
            buildResponseMessage(ChatMessagePostType.RETURN_SAVE_CONTENT.getType(), toolResult), false, false);
        return toolResult;
    }
}
