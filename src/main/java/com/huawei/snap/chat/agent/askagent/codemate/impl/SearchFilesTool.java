/*
 * Exposes a regex search over files in a directory as an agent tool, backed by ripgrep through
 * RipGrepUtil. The tool class describes its parameters as a JSON-style schema, turns incoming maps
 * into Params, and rejects blank input or paths outside the workspace root before building an
 * invocation. The invocation resolves the requested path against the project's base path and runs
 * the search. It sends a compact per-file summary to the chat UI through a
 * DefaultToolEventCallback, and returns the full match list in a V3 success result.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.agent.askagent.codemate.RipGrepUtil;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.DefaultToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationResult;
import com.huawei.snap.chat.agent.askagent.codemate.model.searchfile.SearchFilesResultEntity;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 搜索文件内容工具
 * 使用 ripgrep 在指定目录下检索匹配正则表达式的文件内容
 */
public class SearchFilesTool extends BaseDeclarativeTool<SearchFilesTool.Params, ToolResult>
    implements MapParamsSupport<SearchFilesTool.Params> {

    /**
     * Tool identifier, reused as the tool name in results, status events and error results.
     */
    public static final String NAME = "search_files";

    /**
     * Root used only by validation to keep requested paths inside the workspace; the search itself
     * resolves paths against the project's base path instead.
     */
    private final Path workspaceRoot;
    /**
     * May be null; it supplies the base path for the search and the target of the result event.
     */
    private final Project project;

    public SearchFilesTool(@NotNull Path workspaceRoot, @Nullable Project project) {
        super(
            NAME,
            "SearchFiles",
            """
                Request to perform a regex search across files in a specified directory, providing context-rich results.\s
                This tool searches for patterns or specific content across multiple files,\s
                displaying each match with encapsulating context.
                """,
            ToolKind.SEARCH,
            createSchema()
        );
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Builds the parameter schema handed to the base tool; LinkedHashMap keeps properties in the
     * order path, regex, filePattern, and only path and regex are listed as required.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();

        Map<String, Object> pathProperties = new LinkedHashMap<>();
        pathProperties.put("type", "string");
        pathProperties.put("description", "Directory path here");
        properties.put("path", pathProperties);

        Map<String, Object> regexProperties = new LinkedHashMap<>();
        regexProperties.put("type", "string");
        regexProperties.put("description", "regex pattern here");
        properties.put("regex", regexProperties);

        // The schema advertises the camelCase key filePattern while the Jackson name is
        // file_pattern; fromMap accepts either.
        Map<String, Object> filePatternProperties = new LinkedHashMap<>();
        filePatternProperties.put("type", "string");
        filePatternProperties.put("description", "file pattern here (optional)");
        properties.put("filePattern", filePatternProperties);

        schema.put("properties", properties);
        schema.put("required", List.of("path", "regex"));

        return schema;
    }

    @Override
    protected ValidationResult validateParams(Params params) {
        String path = params.getPath();
        if (StringUtils.isBlank(path)) {
            return ValidationResult.error("path is required and cannot be empty");
        }
        // An absolute path resolves to itself, and normalize folds "..", so with root /ws the
        // input "../etc" becomes /etc and fails the startsWith check, while "src/../lib" becomes
        // /ws/lib and passes.
        Path resolvedPath = workspaceRoot.resolve(path).normalize();
        if (!resolvedPath.startsWith(workspaceRoot)) {
            return ValidationResult.error("File path must be within the workspace directory");
        }

        // The regex is only checked for blankness here; an invalid pattern is not caught at this
        // stage.
        String regex = params.getRegex();
        if (StringUtils.isBlank(regex)) {
            return ValidationResult.error("regex is required and cannot be empty");
        }

        return ValidationResult.valid();
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        return new SearchFilesInvocation(params, workspaceRoot, project);
    }

    /**
     * 参数类，使用 @JsonProperty 包装
     */
    @Data
    public static class Params {
        @JsonProperty("path")
        private String path;

        @JsonProperty("regex")
        private String regex;

        @JsonProperty("file_pattern")
        private String filePattern;

        /**
         * Missing keys become empty strings; the casts mean a present value that is not a String
         * throws ClassCastException.
         */
        public static Params fromMap(Map<String, Object> map) {
            Params params = new Params();
            params.setPath((String) map.getOrDefault("path", ""));
            params.setRegex((String) map.getOrDefault("regex", ""));
            // camelCase filePattern is preferred, and file_pattern is read only when the camelCase
            // key is absent.
            params.setFilePattern((String) map.getOrDefault("filePattern", map.getOrDefault("file_pattern", "")));
            return params;
        }
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * Runs one search for one Params instance; it holds no state beyond the parameters and the
     * shared root and project.
     */
    private static class SearchFilesInvocation extends BaseToolInvocation<Params, ToolResult> {

        private final Path workspaceRoot;
        private final Project project;

        SearchFilesInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, NAME, "SearchFiles");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            // The started event is optional, but Map.of rejects null values, so the path must be
            // non-null when a callback is given.
            if (eventCallback != null) {
                eventCallback.sendEvent("status", Map.of(
                    "status", "started",
                    "tool_name", NAME,
                    "path", params.getPath()
                    ));
            }
            // IO and interruption failures from the ripgrep run become an error result; any other
            // exception propagates to the caller.
            try {
                return doSearchFiles(token, eventCallback);
            } catch (IOException | InterruptedException e) {
                return ToolResult.error(
                    "Error reading file: " + e.getMessage(),
                    NAME,
                    ToolErrorType.FILE_NOT_FOUND
                );
            }
        }

        private ToolResult doSearchFiles(CancellationToken token, ToolEventCallback eventCallback) throws IOException, InterruptedException {
            // Without a project the base path is null and the requested path is passed through
            // unchanged.
            String path = generateSearchPath(project == null ? null : project.getBasePath(), params.getPath());
            List<SearchFilesResultEntity> resultList = new RipGrepUtil().search(params.getRegex(), path, params.getFilePattern());
            JSONArray resultArray = new JSONArray();
            // Builds one summary object per matched file: its name, the start line of its first
            // match and its number of matches.
            for (SearchFilesResultEntity result : resultList) {
                JSONObject obj = new JSONObject();
                obj.put("filePath", subStringPath(result));
                // 取第一个匹配结果的起始行
                obj.put("startLine", result.getFileResult().get(0).getLineRange().getStartLine());
                obj.put("fileResultSize", result.getFileResult().size());
                resultArray.add(obj);
            }
            // Map.of rejects null values, so regex and path must both be non-null here;
            // content_object carries the full result list rather than the summary.
            Map<String, Object> map = Map.of(
                "name", NAME,
                "protocol_version", "V3",
                "regex", params.getRegex(),
                "path", path,
                "content_object", resultList
            );

            // The summary goes to a new project-level callback regardless of whether eventCallback
            // was supplied, as a JSON string under the search-files result type.
            new DefaultToolEventCallback(project).sendEvent(ChatMessageGetType.RETURN_SEARCH_FILES_RESULT.getType(), resultArray.toJSONString());
            return ToolResult.success(map, NAME, "V3");
        }

        /**
         * Keeps only the text after the last backslash, e.g. "C:\proj\src\A.java" gives "A.java".
         */
        private static String subStringPath(SearchFilesResultEntity result) {
            String searchPath = result.getFilePath();
            // Windows下IDEA路径使用双斜杠路径切割路径
            int index = searchPath.lastIndexOf("\\");
            index = index == -1 ? 0 : index;
            return searchPath.substring(index + 1);
        }

        /**
         * 拼接搜索路径
         * 支持 Windows 绝对路径 (E:\path)、相对路径 (./path) 和 Unix 风格 (/path)
         *
         * @param basePath 项目根目录
         * @param path     传入的路径
         * @return 拼接后的路径
         */
        private static String generateSearchPath(String basePath, String path) {
            // Checked first so that a drive path such as "E:\src" is never prefixed with the base
            // path.
            if (isWindowsAbsolutePath(path)) {
                return path;
            }
            // basePath为null，直接返回path
            if (basePath == null) {
                return path;
            }
            // 当路径为"."时，直接返回basePath
            if (path.equals(".")) {
                return basePath;
            }

            // 处理相对路径和绝对路径
            if (path.startsWith("./")) {
                // 相对路径，去掉开头的"."
                path = basePath + path.substring(1);
            } else if (path.startsWith("/")) {
                // Unix风格绝对路径，直接拼接
                path = basePath + path;
            } else {
                // 普通相对路径
                path = basePath + "/" + path;
            }

            // 规范化路径，去除重复斜杠
            path = path.replace("//", "/");

            return path;
        }

        // 判断是否为Windows绝对路径
        private static boolean isWindowsAbsolutePath(String path) {
            // True for "C:\x" or "d:/x"; false for "C:" (too short) or "/x" (no drive letter).
            return path != null && path.length() >= 3 &&
                Character.isLetter(path.charAt(0)) &&
                path.charAt(1) == ':' &&
                (path.charAt(2) == '\\' || path.charAt(2) == '/');
        }

    }

}
