/*
 * Applies search/replace diffs proposed by the model to project files in the IDE and reports the
 * outcome as a tool result. preview parses the diff into ReplaceBlock items, shows a diff dialog,
 * records the target path and adds a unified diff to the arguments. getReplaceInfile checks the
 * path, stores the file's disk text in the static originFileText, confirms every search text is
 * present and writes the replaced text to disk. The invocation later reads the tool status; on
 * "ok" it diffs originFileText against the new disk content for reporting and dotting, so
 * getReplaceInfile must run first for that diff to mean anything. replaceCodeLine computes the
 * same replacement in memory only and hands it to a DiffView.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.agent.askagent.codemate.ToolsType;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationResult;
import com.huawei.snap.chat.agent.askagent.codemate.model.ReplaceBlock;
import com.huawei.snap.chat.agent.askagent.codemate.utils.DiffView;
import com.huawei.snap.chat.agent.askagent.codemate.utils.UnifiedDiffUtil;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件替换工具，使用diff格式替换文件内容
 */
public class ReplaceInFileTool extends BaseDeclarativeTool<ReplaceInFileTool.Params, ToolResult>
        implements MapParamsSupport<ReplaceInFileTool.Params> {
    private static final Logger log = LoggerFactory.getLogger(ReplaceInFileTool.class);
    /**
     * Returned to the model when the search blocks are not found in the file's current document
     * text, and also whenever an earlier check already failed.
     */
    private static final String SEARCH_NOT_MATCH_ERR0R_MSG =
            "The content in the SEARCH section of the current tool call does not strictly match the original file content, resulting in the tool execution failure. When using the replace_in_file tool, do not arbitrarily alter the original content of the file in the SEARCH block.";
    /**
     * Returned when the first block's replace text carries the ": compressed_context>" marker
     * checked in processToolResults.
     */
    private static final String COMPRESS_FAIL_ERR0R_MSG =
            "The search block of diff in the replace_in_file tool is compressed text. You need to decompress the block and then use the decompressed content to invoke the replace_in_file tool again.";

    /**
     * Used both as the registered tool name and as the tool name on every ToolResult this class
     * builds.
     */
    public static final String TOOL_NAME = "replace_in_file";
    private final Path workspaceRoot;

    /**
     * Forwarded to each invocation, which resolves files, documents, the chat session and dotting
     * services against it.
     */
    @Nullable
    private final Project project;

    /**
     * Static, so one value is shared by every instance and every project and only the latest
     * snapshot survives. getReplaceInfile sets it to the file's text before writing, and
     * readContentByStatus uses it as the "before" side of the diff.
     */
    public static String originFileText = StringUtils.EMPTY;

    public ReplaceInFileTool(Path workspaceRoot, @Nullable Project project) {
        super(
                TOOL_NAME,
                "ReplaceInFile",
                "Replace content in a specified file using diff format.",
                ToolKind.EDIT,
                createSchema());
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Declares a single object property, toolResult, which matches the one field Params carries.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new HashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new HashMap<>();

        // toolResult
        Map<String, Object> toolResultProperty = new HashMap<>();
        toolResultProperty.put("type", "object");
        toolResultProperty.put("description", "tool result of replace_in_file.");
        properties.put("toolResult", toolResultProperty);

        schema.put("properties", properties);
        schema.put("required", "toolResult");

        return schema;
    }

    /**
     * Each execution gets a new invocation bound to this tool's workspace root and project.
     */
    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        return new ReplaceInFileInvocation(params, workspaceRoot, project);
    }

    /**
     * No checks beyond the base class; the content of toolResult is checked later, during
     * execution.
     */
    @Override
    protected ValidationResult validateParams(Params params) {
        return super.validateParams(params);
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    @Data
    public static class Params {
        @JsonProperty("toolResult")
        private JSONObject toolResult;

        /**
         * Expects a "taskParameters" entry whose string form is JSON with a "tool_result" array,
         * and keeps only its first element. A missing entry makes toString throw
         * NullPointerException, and an empty array makes get(0) throw.
         */
        public static Params fromMap(Map<String, Object> map) {
            String taskParameters = map.get("taskParameters").toString();
            JSONObject json = JSONObject.parseObject(taskParameters);
            JSONObject toolResult = (JSONObject) json.getJSONArray("tool_result").get(0);
            Params params = new Params();
            params.setToolResult(toolResult);
            return params;
        }
    }

    private static class ReplaceInFileInvocation extends BaseToolInvocation<Params, ToolResult> {
        private final Path workspaceRoot;
        private final Project project;

        ReplaceInFileInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, TOOL_NAME, "ReplaceInFile");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        /**
         * Only IOException becomes a FILE_WRITE_FAILURE result; any other exception reaches the
         * caller.
         */
        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            try {
                return doReplaceInFile(token, eventCallback);
            } catch (IOException e) {
                return ToolResult.error(
                        "Error replacing in file: " + e.getMessage(),
                        TOOL_NAME,
                        ToolErrorType.FILE_WRITE_FAILURE);
            }
        }

        private ToolResult doReplaceInFile(CancellationToken token, ToolEventCallback eventCallback)
                throws IOException {
            // 从JSON格式工具结果中提取信息
            JSONObject toolResult = this.params.getToolResult();
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String path = arguments.getString("path");
            String diff = arguments.getString("diff");

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("diff", diff);
            resultMap.put("path", path);
            resultMap.put("result", "Replace operation completed for: " + path);
            // The whole result comes from processToolResults. The arguments object is passed as
            // messageObj, so dotSave later reads "requestId" and "type" from the arguments.
            return processToolResults(toolResult, arguments);
        }

        /**
         * Delegates with a null callback, which doReplaceInFile never uses anyway.
         */
        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }

        @Override
        public String getDescription() {
            return "";
        }

        /**
         * 从工具结果中提取replace_in_file工具信息
         */
        private ToolResult processToolResults(JSONObject toolResultObj, JSONObject messageObj) {
            Map<String, String> map = new HashMap<>();
            // Any tool name other than replace_in_file is rejected with COMMAND_NOT_ALLOWED before
            // any file is touched.
            if (!Objects.equals(toolResultObj.getString("name"), ToolsType.REPLACE_IN_FILE.getToolName())) {
                map.put("error_info", "only support replace_in_file!");
                return ToolResult.error("only support replace_in_file!", TOOL_NAME, ToolErrorType.COMMAND_NOT_ALLOWED);
            }
            String status = toolResultObj.getString("status");
            JSONObject arguments = toolResultObj.getJSONObject("arguments");
            String path = arguments.getString("path");
            String diff = arguments.getString("diff");
            String content = StringUtils.EMPTY;
            List<ReplaceBlock> replaceBlocks = new ArrayList<>();
            if (!StringUtils.isEmpty(diff)) {
                replaceBlocks = DiffView.parseDiffBlocks(diff);
            }
            boolean containsSearchText = false;
            // content holds an error message, and an empty value at the end means success. Each
            // missing piece (path, file, document) sets its own message.
            if (StringUtils.isEmpty(path)) {
                content = "The path is not found.";
            } else {
                VirtualFile virtualFile = FileUtils.getFileByPath(path, project);
                if (virtualFile == null) {
                    content = "The file does not exist.";
                } else {
                    Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
                    if (Objects.isNull(originDocument)) {
                        content = "The file does not exist.";
                    } else {
                        String targetText = originDocument.getText();
                        // 检查文件内容中是否包含search block内容
                        containsSearchText = DiffView.isContainsSearchTextByRe(replaceBlocks, targetText);
                        if (containsSearchText) {
                            content = readContentByStatus(this.project, path, status, messageObj, diff);
                        }
                    }
                }
            }
            // Only the first block's replace text is checked for the compression marker; later
            // blocks are not examined.
            boolean isCompress = !replaceBlocks.isEmpty()
                    && replaceBlocks.get(0).getReplace().contains(": compressed_context>");
            // This overrides the earlier messages. For example, an empty path first sets "The path
            // is not found.", containsSearchText stays false, and the model receives
            // SEARCH_NOT_MATCH_ERR0R_MSG instead.
            if (!containsSearchText || isCompress) {
                content = isCompress ? COMPRESS_FAIL_ERR0R_MSG : SEARCH_NOT_MATCH_ERR0R_MSG;
            }
            // Success returns the path together with the tag "V3"; every failure uses
            // ToolErrorType.UNKNOWN.
            if (StringUtils.isBlank(content)) {
                return ToolResult.success(Map.of("result", "Replace operation completed!", "path", path),
                        ReplaceInFileTool.TOOL_NAME, "V3");
            } else {
                return ToolResult.error(
                        content,
                        ReplaceInFileTool.TOOL_NAME,
                        ToolErrorType.UNKNOWN);
            }
        }

        /**
         * Status "ok" means the edit was accepted. The method reads the file again from basePath
         * plus separator plus path, diffs it against originFileText, sends the CodeHub report and
         * dots the diff JSON, then returns an empty string to signal success. Any other status
         * dots empty content and returns a refusal message.
         */
        private String readContentByStatus(Project tmpProject, String path, String status, JSONObject messageObj,
                                                                String diff) {
            File newFile = new File(tmpProject.getBasePath() + File.separator + path);
            String diffInfoStr;
            if (Objects.equals(status, "ok")) {
                String newFileContent = FileUtils.readFileContent(newFile);
                List<JSONObject> diffInfos = com.huawei.snap.chat.tool.diff.DiffView.getDiffInfo(originFileText,
                        newFileContent);
                diffInfoStr = JSONObject.toJSONString(diffInfos);
                CodeHubMsgReportHelper.sendCodeHubReport(messageObj, tmpProject, path, diffInfoStr);
                dotSave(messageObj, diffInfoStr, tmpProject, true);
                return StringUtils.EMPTY;
            }
            dotSave(messageObj, "", tmpProject, true);
            return "User refused to execute the tool.";
        }

        /**
         * Builds one EXECUTE accept record. It carries the request id from data, the chat id of
         * the project's chat manager as session, a line count that DottingUtil derives from
         * saveContent, the content itself, and JSON extra params holding data's "type" as
         * toolType.
         */
        public void dotSave(JSONObject data, String saveContent, @NotNull Project tmpMyProject, boolean isDiffContent) {
            String requestId = data.getString("requestId");
            HashMap<Object, Object> extraParams = new HashMap<Object, Object>() {{
                put("toolType", data.getString("type"));
            }};
            AcceptInfo acceptInfo =
                    AcceptInfo.builder().requestId(requestId).sessionId(ChatMessageManager.getInstance(tmpMyProject).getMyChatId())
                            .acceptType(AcceptType.EXECUTE.name()).acceptLines(DottingUtil.getReplaceContentLine(saveContent, isDiffContent))
                            .acceptContent(saveContent).extraParams(JSON.toJSONString(extraParams)).build();
            DottingService.getInstance(tmpMyProject).dotAccept(acceptInfo);
        }

    }


    /**
     * Returns silently unless toolParams contains a "diffView" key, the project's AskAgentService
     * holds a DiffView, and the arguments carry a non-empty diff. Only the presence of the key is
     * checked; the DiffView always comes from the service.
     */
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("replace in file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AskAgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("replace in file tool, diffView instance is null");
            return;
        }
        JSONObject params = toolUse.getArguments();

        if (params == null || params.isEmpty()) {
            log.debug("replace in file tool, no argument");
            return;
        }
        // path
        String filePath = params.getString("path");
        // diff string
        String diff = params.getString("diff");
        if(StringUtils.isEmpty(diff)) {
            return;
        }
        List<ReplaceBlock> replaceBlocks = DiffView.parseDiffBlocks(diff);
        // The dialog appears before the unified diff is built, so a failure below leaves it
        // visible and only logs.
        diffView.showReplaceDiffDialog(filePath, replaceBlocks, requestDottingInfo);
        // compute replaces any earlier writeFilePath with the absolute form of this call's path.
        requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v)->
                FileUtils.getAbsolutePath(filePath, project));

        try {
            // The base path and file path are joined with a forward slash here. The result is
            // stored as "unified_diff" in the arguments object obtained from toolUse.
            String unifiedDiff = UnifiedDiffUtil.generateUnifiedDiff(project.getBasePath() + "/" + filePath, replaceBlocks);
            params.put("unified_diff", unifiedDiff);
        } catch (Exception e) {
            log.info("diff parse failed! {}", e.getMessage());
        }
    }

    /**
     * Builds the edited text without writing anything, and only for diffs that contain
     * "</new_string>". It then passes both FileUtils' current content and the edited text to the
     * given DiffView. Every other mismatch returns without a call.
     */
    public void replaceCodeLine (ModelOutPut item, Project myProject, RequestDottingInfoBuilder requestDottingInfo, DiffView diffView) {
        JSONObject arguments = item.getArguments();
        String originFilePath = arguments.getString("path");
        String diff = arguments.getString("diff");

        if (StringUtils.isEmpty(originFilePath) || StringUtils.isEmpty(diff)) {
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
        String targetText = originDocument.getText();
        // 判断是否是新的diff格式
        if (!diff.contains("</new_string>")) {
            return;
        }

        List<ReplaceBlock> replaceBlock = DiffView.parseDiffBlocks(diff);
        for (ReplaceBlock block : replaceBlock) {
            String search = block.getSearch();
            String replace = block.getReplace();
            // Outside .html files, &lt; and &gt; in replace text are turned back into angle
            // brackets. HTML files keep the entities as written.
            if (!originFilePath.endsWith(".html")) {
                replace = replace.replace("&lt;", "<").replace("&gt;", ">");
            }
            // An empty document takes the block's replace text as its whole content. With blocks A
            // and B on an empty file, the text becomes A's replace, and then B's search is applied
            // inside it.
            if (targetText.isEmpty()) {
                targetText = replace;
                continue;
            }
            // Only the first occurrence is replaced. A search text that is not found, or is empty,
            // leaves the text unchanged in commons-lang.
            targetText = StringUtils.replace(targetText,search, replace, 1);
        }
        String fileContent = FileUtils.getFileContent(srcFile, myProject);
        diffView.updateAgentOutputInfo(requestDottingInfo, fileContent, targetText);
    }

    /**
     * Sets the chat tool flag before any check, so it stays set even when the method returns null.
     * It returns null for an empty diff, no parsed blocks, a path outside the project, a missing
     * file or document, a missing search text, or a write failure. Otherwise it returns a JSON
     * object wrapping blockJson under "block".
     */
    @Nullable
    public static JSONObject getReplaceInfile(@NotNull Project project, JSONObject arguments, String path, String basePath,
                                                                  String fileName, JSONObject blockJson) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        // diff string
        String replaceContent = arguments.getString("diff");
        if (StringUtils.isEmpty(replaceContent)) {
            return null;
        }
        List<ReplaceBlock> replaceBlock;
        replaceBlock = DiffView.parseDiffBlocks(replaceContent);
        if (replaceBlock.isEmpty()) {
            return null;
        }
        if (!isWithinBasePath(project.getBasePath(), path)) {
            log.warn("replace in file path is outside the project: {}", path);
            return null;
        }
        VirtualFile originFile = FileUtils.getFileByPath(path, project);
        if (originFile == null) {
            return null;
        }
        Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(originFile));
        if (Objects.isNull(originDocument)) {
            return  null;
        }
        String originText = originDocument.getText();
        // Must be stored before replaceTextAndSaveToFile overwrites the file. Otherwise
        // readContentByStatus would diff the new content against itself.
        originFileText = FileUtils.readFileContent(new File(project.getBasePath() + File.separator + path));
        boolean containsSearchText = DiffView.isContainsSearchTextByRe(replaceBlock, originText);
        if (!containsSearchText) {
            return null;
        }
        // The file and document are looked up again, and the replacement starts from this
        // document's text.
        VirtualFile targetFile = FileUtils.getFileByPath(path, project);
        if (targetFile == null) {
            return null;
        }
        Document targetDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(targetFile));
        if (Objects.isNull(targetDocument)) {
            return  null;
        }
        String targetText = targetDocument.getText();
        try {
            // Write errors arrive as UncheckedIOException and become null. Blocks written before
            // the failure stay on disk.
            replaceTextAndSaveToFile(replaceBlock, project.getBasePath() + File.separator + path, targetText, project);
        } catch (UncheckedIOException e) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("block", blockJson);
        return jsonObject;
    }

    /**
     * An empty base path allows every path. Otherwise normalize() resolves ".." segments before
     * the prefix test. For base /p and path "../etc/x", the target /p/../etc/x becomes /etc/x,
     * which does not start with /p, so the result is false. A string that cannot form a path is
     * also rejected.
     */
    private static boolean isWithinBasePath(String basePath, String path) {
        if (StringUtils.isEmpty(basePath)) {
            return true;
        }
        try {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path target = Paths.get(basePath + File.separator + path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Replaces the first occurrence for each block in turn and rewrites the whole file as UTF-8
     * after every block, truncating the old content. N blocks therefore mean N full writes and N
     * scheduled editor refreshes.
     */
    private static void replaceTextAndSaveToFile(List<ReplaceBlock> replaceBlock, String filePath, String targetText, Project project) {
        for (ReplaceBlock replace : replaceBlock) {
            String search = replace.getSearch();
            String replaceText = replace.getReplace();
            if (!filePath.endsWith(".html")) {
                replaceText = replaceText.replace("&lt;", "<").replace("&gt;", ">");
            }
            targetText = StringUtils.replace(targetText, search, replaceText, 1);
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filePath, false), StandardCharsets.UTF_8))) {
                writer.write(targetText);
                // Runs later on the UI thread. It refreshes the virtual file so the IDE sees the
                // new disk content, then opens it in an editor with focus.
                ApplicationManager.getApplication().invokeLater(() -> {
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
                    if (virtualFile != null && virtualFile.exists()) {
                        FileEditorManager.getInstance(project).openFile(virtualFile, true);
                        log.info("replace in file succeed: {}", filePath);
                    }
                });
            } catch (IOException e) {
                log.error("Error replace in file: " + filePath, e);
                // Wrapped as unchecked so getReplaceInfile can catch it and return null; blocks
                // already written are not rolled back.
                throw new UncheckedIOException(e);
            }
        }
    }
}
