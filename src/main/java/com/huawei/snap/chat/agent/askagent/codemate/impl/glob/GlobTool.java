/*
 * Searches for files by glob pattern under a directory inside the workspace and returns the match
 * list as a V3 tool result. validateParams requires a non-blank pattern and keeps both the pattern
 * and any dirPath inside the workspace root. The invocation resolves dirPath against the project
 * base path (or workspaceRoot when there is no project), runs RipgrepGlobStrategy there, and wraps
 * the GlobResult together with the pattern and dirPath. I/O failures and interruptions become
 * FILE_NOT_FOUND errors, while GlobException keeps its own error type.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob;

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
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.exception.GlobException;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model.GlobResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model.GlobToolParams;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.strategy.RipgrepGlobStrategy;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util.WorkspaceContext;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * specia file path regex search function
 *
 */
public class GlobTool extends BaseDeclarativeTool<GlobToolParams, ToolResult>
        implements MapParamsSupport<GlobToolParams> {
    /**
     * NAME
     */
    public static final String NAME = "glob_file_search";

    /**
     * Must not be null: validation resolves against it, and the invocation falls back to it when
     * there is no project.
     */
    private final Path workspaceRoot;

    private final Project project;

    public GlobTool(@NotNull Path workspaceRoot, @Nullable Project project) {
        super(NAME, "glob_file_search", """
            Request to perform a regex search across files in a specified directory, providing context-rich results.\s
            This tool searches for patterns or specific content across multiple files,\s
            displaying each match with encapsulating context.
            """, ToolKind.SEARCH, createSchema());
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Only "pattern" is required; "dirPath" is optional.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Object> pathProperties = new LinkedHashMap<>();
        pathProperties.put("type", "string");
        pathProperties.put("description", "Directory path here");
        properties.put("pattern", pathProperties);
        Map<String, Object> regexProperties = new LinkedHashMap<>();
        regexProperties.put("type", "string");
        regexProperties.put("description", "regex pattern here");
        properties.put("dirPath", regexProperties);
        schema.put("properties", properties);
        schema.put("required", List.of("pattern"));
        return schema;
    }

    @Override
    protected ValidationResult validateParams(GlobToolParams params) {
        String path = params.getPattern();
        if (StringUtils.isBlank(path)) {
            return ValidationResult.error("pattern is required and cannot be empty");
        }
        Path resolvedPath = workspaceRoot.resolve(path).normalize();
        if (!resolvedPath.startsWith(workspaceRoot)) {
            return ValidationResult.error("File path must be within the workspace directory");
        }
        String dirPath = params.getDirPath();
        if (StringUtils.isNotBlank(dirPath)) {
            Path root = workspaceRoot.toAbsolutePath().normalize();
            // A drive-letter path is checked as an absolute path; otherwise leading slashes and
            // backslashes are stripped, so "/src" is checked as /ws/src.
            Path resolvedDir = globFileSearchInvocation.isWindowsAbsolutePath(dirPath)
                    ? Path.of(dirPath).toAbsolutePath().normalize()
                    : root.resolve(StringUtils.stripStart(dirPath, "/\\")).normalize();
            if (!resolvedDir.startsWith(root)) {
                return ValidationResult.error("Directory path must be within the workspace directory");
            }
        }
        return ValidationResult.valid();
    }

    @Override
    protected ToolInvocation<GlobToolParams, ToolResult> createInvocation(GlobToolParams params) {
        return new globFileSearchInvocation(params, workspaceRoot, project);
    }

    @Override
    public GlobToolParams convertParams(Map<String, Object> params) {
        return GlobToolParams.fromMap(params);
    }

    private static class globFileSearchInvocation extends BaseToolInvocation<GlobToolParams, ToolResult> {
        private final Path workspaceRoot;

        private final Project project;

        globFileSearchInvocation(GlobToolParams params, Path workspaceRoot, Project project) {
            super(params, NAME, "GlobFileSearch");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            // The "started" event is sent only when a callback is supplied; the call without a
            // callback skips it.
            if (eventCallback != null) {
                eventCallback.sendEvent("status", Map.of("status", "started",
                        "tool_name", NAME, "path", params.getPattern()));
            }
            try {
                return doGlobFileSearch(token, eventCallback);
            }
            catch (IOException | InterruptedException e) {
                return ToolResult.error("Error use glob_file_search: " + e.getMessage(), NAME,
                        ToolErrorType.FILE_NOT_FOUND);
            }
            catch (GlobException e) {
                return ToolResult.error("glob_file_search Error: " + e.getMessage(), NAME, e.getErrorType());
            }
        }

        private ToolResult doGlobFileSearch(CancellationToken token, ToolEventCallback eventCallback)
                throws IOException, InterruptedException, GlobException {
            // This uses the project base path and not workspaceRoot, and does not strip leading
            // separators, so it can differ from the path checked in validation; without a project
            // it falls back to workspaceRoot.
            String path = generateSearchPath(project != null ? project.getBasePath() : workspaceRoot.toString(),
                    params.getDirPath());
            // The strategy is rooted at the resolved directory and receives the full params and
            // the cancellation token.
            GlobResult search = new RipgrepGlobStrategy(new WorkspaceContext(Path.of(path))).search(this.params, token);
            // Map.of rejects null values, so the pattern, dirPath and search result must all be
            // non-null at this point.
            Map<String, Object> map = Map.of("name", NAME,
                    "protocol_version", "V3",
                    "pattern", params.getPattern(),
                    "dirPath", params.getDirPath(),
                    "content_object", search);
            return ToolResult.success(map, NAME, "V3");
        }

        /**
         * With base "/ws": "." gives "/ws", "./src" and "/src" and "src" all give "/ws/src", and
         * "C:\a" is returned unchanged. A null base returns the path as given, and the path itself
         * must be non-null because of the equals call.
         */
        private static String generateSearchPath(String basePath, String path) {
            if (isWindowsAbsolutePath(path)) {
                return path;
            }
            if (basePath == null) {
                return path;
            }

            if (path.equals(".")) {
                return basePath;
            }

            // substring(1) keeps the slash, so "./src" becomes base + "/src".
            if (path.startsWith("./")) {

                path = basePath + path.substring(1);
            }
            else if (path.startsWith("/")) {
                path = basePath + path;
            }
            else {
                path = basePath + "/" + path;
            }

            // Collapses the doubled separator that a trailing slash on the base produces, e.g.
            // "/ws/" + "/src" gives "/ws//src" and then "/ws/src".
            path = path.replace("//", "/");
            return path;
        }

        /**
         * True only for a letter, a colon and then a separator: "C:/x" and "C:\x" are true, while
         * "C:x", "/x" and null are false. Validation in the outer class also calls it.
         */
        private static boolean isWindowsAbsolutePath(String path) {
            return path != null && path.length() >= 3
                    && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
                    && (path.charAt(2) == '\\' || path.charAt(2) == '/');
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }
    }
}
