/*
 * Provides the read_file tool, whose parameters are a list of files, each with a path and optional
 * "start-end" line ranges. Params.fromMap turns the raw map into FileItem and Line objects,
 * converting each 1-based start to 0-based and keeping the end as given. validateParams rejects
 * empty input, blank paths and paths that resolve outside the workspace root. For each file, the
 * invocation checks the file through IntelliJ's LocalFileSystem, asks
 * ReadFileProcessorRouteService for a processor, runs it, and appends the resulting maps. A
 * failure on one file adds an error entry for that file and does not stop the others; the whole
 * batch is returned as one success result tagged protocol version V3.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile;

import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileRequest;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileResponse;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.service.ReadFileProcessorRouteService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * > read_file tool implementation
 * > Reads and returns the content of a specified file
 */
public class ReadFileTool extends BaseDeclarativeTool<ReadFileTool.Params, ToolResult>
        implements MapParamsSupport<ReadFileTool.Params> {

    private static final Logger log = LoggerFactory.getLogger(ReadFileTool.class);

    /**
     * The same name serves as the tool name, as the source name in every ToolResult, and as the
     * "name" value of the returned content map.
     */
    private static final String NAME = "read_file";

    /**
     * The workspace root is both the prefix that validateParams checks against and the base
     * against which each invocation resolves relative paths.
     */
    private final Path workspaceRoot;
    private final Project project;

    /**
     * Creates a new ReadFileTool instance.
     *
     * @param workspaceRoot the root directory of the workspace
     * @param project the current project
     */
    public ReadFileTool(@NotNull Path workspaceRoot, @Nullable Project project) {
        // Passes, in order, the tool name, a display name, the description shown to the model, the
        // READ kind, and the parameter schema.
        super(
                NAME,
                "ReadFile",
                """
                Reads and returns the content of a specified file
                .Supports reading specific line ranges using offset and limit parameters.
                .Returns file content with line numbers for easy reference
                .""",
                ToolKind.READ,
                createSchema()
        );
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Builds the parameter schema as nested maps; LinkedHashMap keeps keys in insertion order, so
     * the serialized schema always has the same key order.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new java.util.LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new java.util.LinkedHashMap<>();

        Map<String, Object> fileProperty = new java.util.LinkedHashMap<>();
        fileProperty.put("type", "array");
        fileProperty.put("description", "A list of files containing paths and specific line ranges.");

        // 定义数组元素的结构
        Map<String, Object> fileItem = new java.util.LinkedHashMap<>();
        fileItem.put("type", "object");

        Map<String, Object> itemProperties = new java.util.LinkedHashMap<>();

        // path property
        Map<String, Object> pathProp = new java.util.LinkedHashMap<>();
        pathProp.put("type", "string");
        pathProp.put("description", "The file path, e.g., 'src/Main.java'");
        itemProperties.put("path", pathProp);

        // lineRange property (嵌套 lineRange 属性)
        Map<String, Object> lineRangeProp = new java.util.LinkedHashMap<>();
        lineRangeProp.put("type", "array");
        lineRangeProp.put("description", "List of line ranges to read, e.g., '1-10'");

        // 指定 lineRange 数组中每个元素的结构
        Map<String, Object> lineRangeItem = new java.util.LinkedHashMap<>();
        // Each lineRange element is declared as a plain string such as "1-10", which fromMap
        // splits on the dash into start and end.
        lineRangeItem.put("type", "string");

        // 指定 每个范围对象中的属性
        Map<String, Object> lineItem = new java.util.LinkedHashMap<>();
        Map<String, Object> startLineProp = new java.util.LinkedHashMap<>();
        startLineProp.put("type", "int");
        startLineProp.put("description", "The file startLine'");
        lineItem.put("startLine", startLineProp);

        Map<String, Object> endLine = new java.util.LinkedHashMap<>();
        endLine.put("type", "int");
        endLine.put("description", "The file endLine'");
        lineItem.put("endLine", endLine);

        // 将范围属性定义放入 lineRangeProp
        lineRangeProp.put("items", lineRangeItem);
        itemProperties.put("lineRange", lineRangeProp); // 将 lineRange 属性放入

        // 将 properties 放入 fileItem
        fileItem.put("properties", itemProperties);
        // The schema marks lineRange as required, but fromMap still accepts an item with no
        // lineRange or an empty one and gives it a single default Line.
        fileItem.put("required", List.of("path", "lineRange")); // path 和 lineRange 为必填

        // 将 items 放入 file 属性
        fileProperty.put("items", fileItem);

        // 将 file 属性放入主 properties
        properties.put("file", fileProperty);

        // 将 properties 放入 schema
        schema.put("properties", properties);

        // file 为必填
        schema.put("required", List.of("file"));

        return schema;
    }

    @Override
    protected ValidationResult validateParams(Params params) {
        // A null or empty file list is an error; otherwise every item must have a non-blank path
        // that stays inside the workspace, and the first bad item ends validation.
        List<FileItem> file = params.getFile();
        if (file != null && !file.isEmpty()) {
            for (FileItem fileItem : file) {
                if (fileItem.getPath() == null || StringUtils.isBlank(fileItem.getPath())) {
                    return ValidationResult.error("filePath is required and cannot be empty");
                }

                // normalize collapses ".." parts, so "../x" resolves to a sibling of the root and
                // fails the check; startsWith compares whole path components, so a root "/ws" does
                // not match "/ws2/a". An absolute input path replaces the root in resolve and is
                // then tested against it directly.
                Path resolvedPath = workspaceRoot.resolve(fileItem.getPath()).normalize();
                if (!resolvedPath.startsWith(workspaceRoot)) {
                    return ValidationResult.error("File path must be within the workspace directory");
                }

            }
            return ValidationResult.valid();
        }
        return ValidationResult.error("file is required and cannot be empty");
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        // Each call builds a new invocation that carries these params together with the tool's
        // root and project.
        return new ReadFileInvocation(params, workspaceRoot, project);
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * Parameters for read_file tool
     */
    @Data
    public static class Params {
        @JsonProperty("file")
        private List<FileItem> file;

        /**
         * The map must hold "file" as a list of maps. A missing path defaults to an empty string,
         * which validateParams then rejects as blank.
         */
        public static Params fromMap(Map<String, Object> map) {
            // 将原始 map 参数转换为 Params
            Params params = new Params();
            List<Map> list = (List<Map>) map.get("file");
            List<FileItem> fileList = new ArrayList<>();
            for (Map fileMap : list) {
                FileItem fileItem = new FileItem();
                fileItem.setPath(String.valueOf(fileMap.getOrDefault("path","")));
                List<String> lineRange = (List<String>) fileMap.getOrDefault("lineRange",new ArrayList<>());
                // 针对整个文件
                if (lineRange.isEmpty()) {
                    // The whole-file marker is one Line with startLine 0 and endLine 0.
                    fileItem.setLineRange(Stream.of(new Line()).collect(Collectors.toList()));
                    fileList.add(fileItem);
                    continue;
                }
                // 针对行范围，从1开始
                ArrayList<Line> lines = new ArrayList<>();
                for(String lineString : lineRange){
                    // Each range must be two integers joined by "-"; a string without a dash
                    // throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
                    // NumberFormatException.
                    String[] split = lineString.split("-");
                    int start = Integer.parseInt(split[0]);
                    int end = Integer.parseInt(split[1]);
                    // This turns a 1-based start into a 0-based one while the end stays inclusive:
                    // "1-10" becomes Line(0,10), and "0-5" stays Line(0,5) because a start of zero
                    // is not decremented.
                    if(start > 0){
                        start--;
                    }
                    lines.add(new Line(start,end));
                }
                fileItem.setLineRange(lines);
                fileList.add(fileItem);
            }
            params.setFile(fileList);
            return params;
        }
    }

    @Data
    public static class FileItem {
        @JsonProperty("path")
        private String path;

        @JsonProperty("lineRange")
        private List<Line> lineRange;
    }

    @Data
    public static class Line {
        private int startLine = 0;
        private int endLine;// 包括

        public Line() {
        }

        public Line(int startLine, int endLine) {
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }


    /**
     * Runs one read_file call against the params it was built with; every file in the list goes
     * through the same check, route and process steps.
     */
    private static class ReadFileInvocation extends BaseToolInvocation<Params, ToolResult> {
        private final Path workspaceRoot;
        private final Project project;

        ReadFileInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, NAME, "ReadFile");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            try {
                return doReadFile(token, eventCallback);
            } catch (IOException e) {
                return ToolResult.error(
                        "Error reading file: " + e.getMessage(),
                        NAME,
                        ToolErrorType.FILE_READ_FAILURE
                );
            }
        }

        private ToolResult doReadFile(CancellationToken token, ToolEventCallback eventCallback) throws IOException {
            List<FileItem> file = params.getFile();
            List<Map<String, Object>> listMap = new ArrayList<>();
            // The builder is shared by the whole loop: fileCount is set once to the total number
            // of files, and each pass overwrites the item, callback and token before building a
            // fresh request.
            ReadFileRequest.ReadFileRequestBuilder builder = ReadFileRequest.builder().workspaceRoot(workspaceRoot).fileCount(file.size());
            for (FileItem fileItem : file) {
                ReadFileRequest request = builder.fileItem(fileItem).eventCallback(eventCallback).token(token).build();
                /**检查文件有效性**/
                ReadFileResponse checkResponse = checkAndBuildFileParam(request);
                if (checkResponse.getErrorToolResult() != null) {
                    listMap.add(buildErrorLlmContent(fileItem, checkResponse.getErrorToolResult().getToolError().get().getMessage()));
                    continue;
                }
                // The routing response carries the processor chosen for this request, and that
                // processor is then given the same request object.
                checkResponse = ReadFileProcessorRouteService.getProcessor(request);
                if (checkResponse.getErrorToolResult() != null) {
                    listMap.add(buildErrorLlmContent(fileItem, checkResponse.getErrorToolResult().getToolError().get().getMessage()));
                    continue;
                }
                ReadFileResponse response = checkResponse.getProcessor().process(request);
                if (response.getErrorToolResult() != null) {
                    listMap.add(buildErrorLlmContent(fileItem, response.getErrorToolResult().getToolError().get().getMessage()));
                    continue;
                }
                // A processor that succeeds but returns no maps is still reported to the model as
                // an error for that file.
                if (CollectionUtils.isEmpty(response.getListMap())) {
                    listMap.add(buildErrorLlmContent(fileItem, "content is empty!"));
                    continue;
                }
                listMap.addAll(response.getListMap());
            }

            // LLM可消费格式
            Map<String, Object> map = Map.of("name", NAME, "protocol_version", "V3", "content_object", listMap);
            return ToolResult.success(map, NAME, "V3");
        }

        @NotNull
        private Map<String, Object> buildErrorLlmContent(FileItem fileItem, String errorInfo) {
            // The error entry uses the path exactly as the caller gave it, not the resolved
            // absolute path, and puts "Error reading file:" before the message.
            Map<String, Object> llmContent = new HashMap<>();
            llmContent.put("file", fileItem.getPath());
            llmContent.put("error_info", "Error reading file:" + errorInfo);
            return llmContent;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            // Without a callback, null is passed through; checkAndBuildFileParam checks for null
            // before sending an event.
            return doExecute(token, null);
        }

        @Override
        public String getDescription() {
            return "";
        }

        /**
         * 校验文件，并创建参数对象
         */
        private ReadFileResponse checkAndBuildFileParam(ReadFileRequest request) {
            Path workspaceRoot = request.getWorkspaceRoot();
            FileItem fileItem = request.getFileItem();
            ToolEventCallback eventCallback = request.getEventCallback();

            // The same resolve-and-normalize step as validateParams, so the path looked up here is
            // the one that passed the workspace check.
            String absolutePath = workspaceRoot.resolve(fileItem.getPath()).normalize().toString();

            // Use IntelliJ API to find file
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(absolutePath);


            if (virtualFile == null || !virtualFile.exists()) {
                // Only the not-found case sends an event; the invalid and directory cases just
                // return an error result.
                if (eventCallback != null) {
                    eventCallback.sendEvent("error", Map.of(
                            "error_type", "FILE_NOT_FOUND",
                            "filePath", absolutePath,
                            "message", "File not found: " + fileItem.getPath()
                    ));
                }
                return ReadFileResponse.builder().errorToolResult(ToolResult.error(
                        "File not found: " + fileItem.getPath(),
                        NAME,
                        ToolErrorType.FILE_NOT_FOUND
                )).build();
            } else if (!virtualFile.isValid()) {
                // A file that exists but is no longer valid in the virtual file system is also
                // reported as FILE_NOT_FOUND, with the absolute path in the message.
                return ReadFileResponse.builder().errorToolResult(ToolResult.error(
                        "File InValid: " + absolutePath,
                        NAME,
                        ToolErrorType.FILE_NOT_FOUND
                )).build();
            }
            // Directories are rejected here so that only regular files reach the processor router.
            if (virtualFile.isDirectory()){
                return ReadFileResponse.builder().errorToolResult(ToolResult.error(
                        ToolErrorType.TARGET_IS_DIRECTORY.getDescription()+": " + absolutePath,
                        NAME,
                        ToolErrorType.TARGET_IS_DIRECTORY
                )).build();
            }
            // The found file is stored on the request object, which is then passed on to routing
            // and processing; an empty response, with no errorToolResult, tells the caller the
            // check passed.
            request.setVirtualFile(virtualFile);
            return ReadFileResponse.builder().build();
        }


    }
}
