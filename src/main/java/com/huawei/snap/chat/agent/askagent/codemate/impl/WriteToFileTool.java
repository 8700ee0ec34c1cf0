/*
 * Turns a model's write_to_file request into tool results and IDE previews. convertParams takes
 * the first element of the "tool_result" array in the JSON string under "taskParameters" and wraps
 * it in Params. Each invocation repackages that element into a V3 success map, and no file API is
 * called in this class. preview and replaceCodeLine work outside the invocation path: the first
 * unescapes the content and opens a write diff dialog through the project's DiffView, and the
 * second passes the file's current document text and the new content to DiffView for confirmation.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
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
import com.huawei.snap.chat.agent.askagent.codemate.utils.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write to file
 *
 */
public class WriteToFileTool extends BaseDeclarativeTool<WriteToFileTool.Params, ToolResult>
        implements MapParamsSupport<WriteToFileTool.Params> {
    /**
     * LOGGER
     */
    private static final Logger log = LoggerFactory.getLogger(WriteToFileTool.class);

    /**
     * NAME
     */
    public static final String TOOL_NAME = "write_to_file";

    public static final String UPDATE_RESULT = "update_result";

    /**
     * Null when the project or its base path is missing (see constructor); handed unchanged to
     * each invocation.
     */
    private final Path workspaceRoot;

    private final Project project;

    /**
     * Starts empty and is only read or written through the getter and setter below.
     */
    public String originFileText = "";

    public WriteToFileTool(@Nullable Project project) {
        super(TOOL_NAME, "WriteToFile", """
                Write content to a specified file.
                """, ToolKind.EDIT, createSchema());
        // The null checks guard both the project and its base path; without either, the
        // workspace root stays null.
        this.workspaceRoot = project != null && project.getBasePath() != null ? Paths.get(project.getBasePath()) : null;
        this.project = project;
    }

    /**
     * getInstance
     *
     * @param project project
     * @return WriteToFileTool
     */
    public static WriteToFileTool getInstance(@NotNull Project project) {
        // Returns the instance registered as this project's service, so callers with the same
        // project share one tool, including its originFileText.
        return project.getService(WriteToFileTool.class);
    }

    /**
     * The schema has a single object property, "toolResult", which is also the sole value under
     * "required".
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Object> fileProperty = new LinkedHashMap<>();
        fileProperty.put("type", "object");
        fileProperty.put("description", "tool result of write_to_file.");
        properties.put("toolResult", fileProperty);
        schema.put("properties", properties);
        schema.put("required", "toolResult");
        return schema;
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        // Each invocation captures the workspace root and project fixed when the tool was
        // constructed.
        return new WriteToFileInvocation(params, workspaceRoot, project);
    }

    @Override
    protected ValidationResult validateParams(Params params) {
        // Every Params is accepted; its fields are read only when the invocation executes.
        return ValidationResult.valid();
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * preview of write tool
     *
     * @param toolUse    toolUse
     * @param toolParams toolParams
     * @param project    project
     * @param requestDottingInfo requestDottingInfo
     */
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, RequestDottingInfoBuilder requestDottingInfo) {
        // The "diffView" key only acts as a switch; the DiffView used below comes from
        // AskAgentService for the given project, not from toolParams.
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("write to file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AskAgentService.getInstance(project).getDiffView();
        if (diffView == null) {
            log.debug("write to file tool, diffView instance is null");
            return;
        }

        // Path and content come from the model output's arguments, and preview stops without a
        // dialog if either is empty.
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("write to file tool, no argument");
            return;
        }

        // Starts null, so the workspace lookup below runs once on every call that gets this far.
        Boolean isWorkSpace = null;
        String filePath;
        if (params != null) {
            filePath = params.getString("path");
            String content = params.getString("content");

            // 判断空
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(filePath)) {
                return;
            }

            // html不做反转义
            if (!filePath.endsWith(".html")) {
                // 出现&lt;的情况反转义
                if (content.contains("&lt;")) {
                    content = content.replace("&lt;", "<");
                }
                if (content.contains("&gt;")) {
                    content = content.replace("&gt;", ">");
                }
            }
            if (isWorkSpace == null) {
                // The flag is true when FileUtils can resolve the path to a VirtualFile for this
                // project, and false otherwise.
                VirtualFile fileByPath = FileUtils.getFileByPath(filePath, project);
                isWorkSpace = fileByPath != null;
            }
            // The flag is written into the arguments object from toolUse before the dialog opens.
            JSONObject arguments = toolUse.getArguments();
            arguments.put("in_workspace", isWorkSpace);
            diffView.showWriteDiffDialog(filePath, content);

            // 上报合入属性: 文件绝对路径
            requestDottingInfo.getAgentParams().compute("writeFilePath",
                    (k, v) -> FileUtils.getAbsolutePath(filePath, project));
        }
    }

    /**
     * replaceCodeLine
     *
     * @param item             item
     * @param requestDottingInfo requestDottingInfo
     * @param myProject        myProject
     * @param diffView         diffView
     */
    public void replaceCodeLine(ModelOutPut item, RequestDottingInfoBuilder requestDottingInfo, Project myProject, DiffView diffView) {
        // Gets the old text from the editor Document rather than from disk, so unsaved edits count
        // as the original, then hands the old and new text to DiffView.
        JSONObject arguments = item.getArguments();
        // Unlike preview, this path does no &lt;/&gt; unescaping of the content.
        String originFilePath = arguments.getString("path");
        String content = arguments.getString("content");

        // 判断empty
        if (StringUtils.isEmpty(content)) {
            log.error("replaceCodeLine, content is null");
            return;
        }

        // 读取原始文件文本
        String targetText = "";
        // targetText stays "" when the path does not resolve or has no Document, so a new file is
        // compared against empty text.
        VirtualFile srcFile = FileUtils.getFileByPath(originFilePath, myProject);

        if (srcFile != null) {
            // Document access needs the platform read lock, which ReadAction.compute takes around
            // the lookup.
            Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
            if (originDocument != null) {
                targetText = originDocument.getText();
            }
        }

        // 判断空
        String modelOutputContent = arguments.getString("content");
        if (StringUtils.isBlank(modelOutputContent)) {
            log.error("replaceCodeLine, modelOutputContent is null");
            return;
        }
        //确认替换
        diffView.updateAgentOutputInfo(requestDottingInfo, targetText, modelOutputContent);
    }

    public String getOriginFileText() {
        return originFileText;
    }

    public void setOriginFileText(String originFileText) {
        this.originFileText = originFileText;
    }


    /**
     * write_to_file参数
     *
     */
    @Data
    public static class Params {
        @JsonProperty("toolResult")
        private JSONObject toolResult;

        public static Params fromMap(Map<String, Object> map) {
            // The value's toString must be JSON holding a non-empty "tool_result" array whose
            // first item is an object:
            // {"tool_result":[{"status":"ok","arguments":{"path":"a.txt","content":"x"}}]} yields
            // the inner object, and any later items are ignored. A missing key or an empty array
            // throws instead of returning null.
            String taskParameters = map.get("taskParameters").toString();
            JSONObject toolResult = (JSONObject) JSONObject.parseObject(taskParameters).getJSONArray("tool_result")
                    .get(0);
            Params params = new Params();
            params.setToolResult(toolResult);
            return params;
        }

        @JsonProperty("toolResult")
        public void setToolResult(JSONObject toolResult) {
            this.toolResult = toolResult;
        }
    }

    /**
     * Holds the Params for one call and builds its ToolResult from them.
     */
    private static class WriteToFileInvocation extends BaseToolInvocation<Params, ToolResult> {
        private final Path workspaceRoot;

        private final Project project;

        WriteToFileInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, TOOL_NAME, "WriteToFile");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            // Only IOException is turned into a FILE_WRITE_FAILURE error result; any other
            // exception propagates to the caller of doExecute.
            try {
                return doWriteFile(token, eventCallback);
            }
            catch (IOException e) {
                return ToolResult.error("Error reading file: " + e.getMessage(), TOOL_NAME,
                        ToolErrorType.FILE_WRITE_FAILURE);
            }
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            // Delegates with a null callback.
            return doExecute(token, null);
        }

        @NotNull
        private Map<String, Object> buildErrorLlmContent(String errorInfo) {
            Map<String, Object> llmContent = new HashMap<>();
            llmContent.put("error_info", "Error writing file:" + errorInfo);
            return llmContent;
        }

        /**
         * Expects the tool result to contain an "arguments" object with "path" and "content" and a
         * top-level "status".
         */
        private ToolResult doWriteFile(CancellationToken token, ToolEventCallback eventCallback) throws IOException {
            List<Map<String, Object>> listMap = new ArrayList<>();
            JSONObject toolResult = params.getToolResult();
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String content = arguments.getString("content");
            String path = arguments.getString("path");
            String status = toolResult.getString("status");
            Map<String,Object> resMap = new HashMap<>();
            resMap.put("status",status);
            resMap.put("content",content);
            resMap.put("path",path);
            // The whole tool result, not just its arguments, becomes the single entry of
            // content_object.
            listMap.add(toolResult);

            // Map.of builds an immutable map and rejects null values; all three values here are
            // constants or the list above.
            Map<String, Object> map = Map.of("name", "write_to_file",
                    "protocol_version", "V3",
                    "content_object", listMap);
            return ToolResult.success(map, TOOL_NAME, "V3");
        }

        @Override
        public String getDescription() {
            return "";
        }
    }
}
