/*
 * Lists the files under a project-relative path for agent tool calls, either to preview in the
 * chat view or to return to the model. Both preview and execute turn the path argument into a
 * project-relative one, collect VirtualFiles through getFilesByRelativePath (directly or
 * recursively), and pass them through processFiles. processFiles drops ignored and top-level
 * hidden entries, makes the paths relative and sorts them by depth. The text is then capped,
 * either through processResult's 200-path note or through countTotalCharAndTruncate's character
 * limit, before it is sent to the chat view or to the model.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Lists file tool
 */
public class ListsFileTool implements BashTool {

    private static final Logger log = LoggerFactory.getLogger(ListsFileTool.class);

    private Project project;

    /**
     * Character limit for the joined paths returned to agents other than code or ask agents.
     */
    private static final int MAX_LENGTH = 20000;

    /**
     * Gets instance.
     *
     * @param project the project
     * @return the instance
     */
    public static ListsFileTool getInstance(@NotNull Project project) {
        return new ListsFileTool(project);
    }

    /**
     * Instantiates a new Lists file tool.
     *
     * @param project the project
     */
    public ListsFileTool(Project project) {
        this.project = project;
    }

    /**
     * Preview.
     *
     * @param toolUse        the tool use
     * @param toolParams     the tool params
     * @param project        the project
     * @param currentAgentId the current agent id
     */
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project, String currentAgentId) {
        // Arguments come from the model output itself; an empty object returns without sending
        // anything.
        JSONObject params = toolUse.getArguments();
        if (params == null || params.isEmpty()) {
            log.debug("listsFile tool, no argument");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "list_files");
        jsonObject.put("arguments", params);

        // 校验参数
        if (AgentUtil.isCodeAgent(currentAgentId) || AgentUtil.isAskAgent(project, currentAgentId)) {
            // Missing required arguments are sent to the chat view as a "fail" preview, and no
            // listing is built.
            Map<String, String> missingArgumentMap = ToolsArguments.missingArguments(ToolsArguments.LIST_FILES.name(),
                    JSON.parseObject(params.toJSONString(), HashMap.class));
            if (MapUtils.isNotEmpty(missingArgumentMap)) {
                returnListFilePreview(project, jsonObject, missingArgumentMap);
                return;
            }
        }

        // An absolute path under the project is turned into a relative one; a null path later
        // yields an empty list and the not-found text.
        String folderPath = params.getString("path");
        if (StringUtils.isNotBlank(folderPath)) {
            folderPath = FileUtil.getRelativeIfAbsolute(project.getBasePath(), folderPath);
        }

        // Values such as true, "true" or "TRUE" enable recursion; anything else, including a
        // missing key, means a direct listing.
        boolean isRecursively = Boolean.parseBoolean(String
                .valueOf(params.getOrDefault("recursive", "false")));

        List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, folderPath, isRecursively);
        String basePath = project.getBasePath();
        String excResult;
        // An empty file list or a blank base path gives the path hint that includes an example.
        if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
            excResult = "The path is not found. Only relative paths from project root are supported. " +
                    "Example: if your file path is D:/project_name/dir1/dir2/dir3, the input path should be dir1/dir2/dir3";
        } else {
            excResult = processResult(project, filesByRelativePath, basePath);
        }

        String excType = "success";
        // The preview type is always "success" here, even when the text reports a missing path.
        jsonObject.put("excResult", excResult.isEmpty() ? "The folder is empty." : excResult);
        jsonObject.put("type", excType);
        ChatMessageManager.getInstance(project)
                .sendChatMessage(buildResponseMessage(
                        ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject), false, false);
    }

    /**
     * Joins the optimized list with newlines and appends a truncation note when there are more
     * than 200 relative paths.
     */
    private String processResult(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        List<String> paths = processFiles(project, filesByRelativePath, basePath);
        String excResult = String.join("\n", FileUtils.getOptimizedFileList(paths));
        // Truncate response if too many files and inform LLM of consequences
        if (paths.size() > 200) {
            // Locale.ROOT keeps the number formatting independent of the user's locale.
            String endMessage = String.format(Locale.ROOT, "File listing truncated (showing 200 of " +
                    "%d files). Use list_files on specific subdirectories for more details.", paths.size());

            excResult = StringUtils.join(new String[]{excResult, "\n", endMessage});
        }
        return excResult;
    }

    /**
     * Sends the missing-argument map as JSON text with type "fail" to the chat view.
     */
    private void returnListFilePreview(Project project, JSONObject jsonObject, Map<String, String> missingArgumentMap) {
        jsonObject.put("excResult", JSON.toJSONString(missingArgumentMap));
        jsonObject.put("type", "fail");
        ChatMessageManager.getInstance(project)
                .sendChatMessage(buildResponseMessage(
                        ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject), false, false);
    }

    /**
     * 过滤被忽略的文件和隐藏文件，转换为相对项目根目录的路径，并按目录深度排序
     *
     * @param project             the project
     * @param filesByRelativePath the files to process
     * @param basePath            the project base path
     * @return the relative paths
     */
    @NotNull
    private static List<String> processFiles(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        // Ignored files are dropped, and each path has the base path prefix removed. For example,
        // with base "/p", "/p/src/A.java" becomes "/src/A.java", and the base directory itself
        // becomes blank and is removed. Paths outside the base also become blank and are removed.
        // Entries starting "/." (hidden at the top level only) are filtered out, and the stable
        // sort by slash count puts shallow paths first.
        return filesByRelativePath.stream().filter(Objects::nonNull)
                .filter(file -> !ChangeListManager.getInstance(project).isIgnoredFile(file))
                .map(VirtualFile::getPath)
                .filter(StringUtils::isNotBlank)
                .map(path -> {
                    // The same base-path check also rejects files that are outside the project.
                    if (path.startsWith(basePath)) {
                        return path.substring(basePath.length());
                    }
                    return "";
                }).filter(StringUtils::isNotBlank)
                .filter(path -> !path.startsWith("/."))
                .sorted(Comparator.comparingInt(path -> StringUtils.countMatches(path, '/')))
                .collect(Collectors.toList());
    }

    /**
     * Builds one AgentToolResult per tool_result entry and sends them all to the model with a
     * single request. Entries that are not JSON objects are skipped.
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        // Sets the tool flag on the chat manager before any listing is built.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        String agentId = requestBody.getString("agentId");
        // Holds the text of the last processed entry only, which also decides the overall success
        // or failure reported below.
        String excResult = "";
        JSONArray objects = new JSONArray();
        // The arguments of each entry are read without a null check.
        for (Object toolResultObj : toolResultList) {
            if (!(toolResultObj instanceof JSONObject)) {
                continue;
            }
            JSONObject toolResult = (JSONObject) toolResultObj;

            JSONObject arguments = toolResult.getJSONObject("arguments");
            String folderPath = arguments.getString("path");
            if (StringUtils.isNotBlank(folderPath)) {
                folderPath = FileUtil.getRelativeIfAbsolute(project.getBasePath(), folderPath);
            }

            // Parsed the same way as in preview, so a missing "recursive" key means a direct
            // listing.
            boolean isRecursively = Boolean.parseBoolean(String.valueOf(arguments.getOrDefault("recursive", "false")));

            List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, folderPath, isRecursively);
            String basePath = project.getBasePath();
            // Code and ask agents get the 200-path note, and other agents get the
            // character-limited list.
            if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
                excResult = "The path is not found.";
            } else if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
                excResult = processResult(project, filesByRelativePath, basePath);
            } else {
                List<String> paths = processFiles(project, filesByRelativePath, basePath);
                excResult = String.join("\n", countTotalCharAndTruncate(paths));
            }
            // Built field by field from the entry, with the computed listing as its result.
            AgentToolResult agentToolResult = new AgentToolResult();
            agentToolResult.setName(toolResult.getString("name"));
            agentToolResult.setArguments(arguments);
            agentToolResult.setResult(excResult);
            // Any status other than "ok" is recorded as a rejection.
            agentToolResult.setStatus(Objects.equals(toolResult.getString("status"), "ok")
                    ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
            agentToolResult.setFeedback(toolResult.getString("feedback"));
            objects.add(agentToolResult);
        }
        // Copies the caller's mode into the body that is sent back to the model.
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);

        // The overall status is "fail" only when the last entry's text equals the not-found
        // message.
        ToolResult toolResult = buildToolExcResult(
                excResult.equals("The path is not found.") ? "fail" : "success",
                excResult,
                messageObj.get("arguments") != null ? messageObj.get("arguments").toString() : "{}",
                ToolsType.LIST_FILES.getToolName());
        JSONArray toolResults = new JSONArray();
        toolResults.add(toolResult);
        requestBody.put("tool_results", toolResults);

        // Only code or ask agents get the success value in the request body.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * Returns an empty list when the base path is blank, the path is null, or the base or target
     * cannot be found.
     */
    private static List<VirtualFile> getFilesByRelativePath(@NotNull Project project,
                                                            @NotNull String relativePath,
                                                            boolean isRecursively) {
        String basePath = project.getBasePath();
        if (StringUtils.isBlank(basePath) || relativePath == null) {
            return Collections.emptyList();
        }

        // Refreshes the file system so that files created outside the IDE are found.
        VirtualFile baseDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(basePath);
        if (Objects.isNull(baseDir)) {
            return Collections.emptyList();
        }

        VirtualFile file = baseDir;
        // A path made only of dots and slashes, such as "." or "./", lists the project root.
        if (!StringUtils.containsOnly(relativePath, '.', '/')) {
            file = baseDir.findFileByRelativePath(relativePath);
        }

        if (Objects.isNull(file)) {
            return Collections.emptyList();
        }

        // A plain file is returned on its own, whatever the recursion flag.
        if (!file.isDirectory()) {
            return List.of(file);
        }

        // Directories are expanded, and the directory itself is always placed first in the list.
        return getFilesByDirectory(isRecursively, file);
    }

    /**
     * 获取目录的文件
     *
     * @param isRecursively 是否递归
     * @param file          file
     * @return list
     */
    @NotNull
    private static List<VirtualFile> getFilesByDirectory(boolean isRecursively, VirtualFile file) {
        List<VirtualFile> result = new ArrayList<>();

        // The recursive listing walks the tree depth-first, while the direct listing adds only the
        // immediate children.
        if (isRecursively) {
            result.add(file);
            result.addAll(getFilesRecursively(file));
            return result;
        } else {
            result.add(file);
            VirtualFile[] children = file.getChildren();
            if (Objects.nonNull(children)) {
                result.addAll(Arrays.asList(children));
            }
            return result;
        }
    }

    private static List<VirtualFile> getFilesRecursively(@NotNull VirtualFile directory) {
        List<VirtualFile> result = new ArrayList<>();

        // Each child is added before its own children, so a parent always comes before its
        // contents.
        for (VirtualFile child : directory.getChildren()) {
            if (Objects.isNull(child)) {
                continue;
            }
            result.add(child);
            if (child.isDirectory()) {
                result.addAll(getFilesRecursively(child));
            }
        }

        return result;
    }

    /**
     * Keeps the longest prefix of paths whose total length stays within MAX_LENGTH by dropping
     * paths from the end. Because the input is sorted by depth, the deepest paths are removed
     * first.
     */
    private List<String> countTotalCharAndTruncate(List<String> paths) {
        int i = 0;
        int totalChars = paths.stream().mapToInt(String::length).sum();
        // Under the limit the same list is returned unchanged.
        if (totalChars > MAX_LENGTH) {
            int sum = totalChars;
            // For example, lengths 9000, 8000 and 5000 total 22000; dropping the last gives 17000,
            // and the loop stops at index 1.
            for (i = paths.size() - 1; i >= 0; i--) {
                if (sum <= MAX_LENGTH) {
                    break;
                }
                sum -= paths.get(i).length();
            }
            // The index where the loop stopped is the last path kept, so the end of the range is
            // one past it.
            int endIndex = i + 1;
            return new ArrayList<>(paths.subList(0, endIndex));
        }
        return paths;
    }
}
