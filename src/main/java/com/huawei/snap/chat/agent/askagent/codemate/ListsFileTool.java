/*
 * Lists the files under a folder of the open project for an agent's list_files call, either as a
 * preview pushed to the chat UI or as a tool result sent back to the model. Both preview and
 * execute make the requested path relative to the project base path, collect VirtualFiles through
 * getFilesByRelativePath, then filter, strip and depth-sort them in processFiles. Code and ask
 * agents get the listing through processResult; other agents get it cut to a total-character
 * budget by countTotalCharAndTruncate.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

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
import com.intellij.openapi.vfs.VfsUtilCore;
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

public class ListsFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ListsFileTool.class);
    private Project project;
    /**
     * Character budget for listings sent to agents other than code and ask agents; only path
     * lengths count, not the newlines added when joining.
     */
    private static final int MAX_LENGTH = 20000;

    public static ListsFileTool getInstance(@NotNull Project project) {
        return new ListsFileTool(project);
    }

    public ListsFileTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
        return;
    }

    /**
     * Pushes a RETURN_LIST_FILES_RESULT message to the chat UI carrying the call's arguments and
     * the listing; with no arguments it only logs and sends nothing.
     */
    public void preview(ModelOutPut toolUse, JSONObject toolParams,Project project,String currentAgentId) {
        JSONObject params = toolUse.getArguments();
        if(params == null|| params.isEmpty()){
            log.debug("listsFile tool, no argument");
            return;
        }
        // 将工具调用详情发送给UI
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "list_files");
        jsonObject.put("arguments", params);
        //校验入参
        if (AgentUtil.isCodeAgent(currentAgentId) ||AgentUtil.isAskAgent(project, currentAgentId)) {
            // Only code and ask agents have their arguments checked; a non-empty map of missing
            // arguments is sent as a fail result and the listing is skipped.
            Map<String, String> missingArgumentMap = ToolsArguments.missingArguments(ToolsArguments.LIST_FILES.name(), JSON.parseObject(params.toJSONString(), HashMap.class));
            if (MapUtils.isNotEmpty(missingArgumentMap)) {
                returnListFilePreview(project, jsonObject, missingArgumentMap);
                return;
            }
        }
        String folderPath = params.getString("path");
        if (StringUtils.isNotBlank(folderPath)) {
            folderPath = FileUtil.getRelativeIfAbsolute(project.getBasePath(), folderPath);
        }
        // The value is read as text, so the "recursive" argument may arrive as a boolean or as a
        // string such as "true". Anything other than a case-insensitive "true" counts as false.
        boolean isRecursively = Boolean.parseBoolean(String.valueOf(params.getOrDefault("recursive","false")));
        List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, folderPath,isRecursively);
        String basePath = project.getBasePath();
        String excResult;
        // An empty list means the base path or base directory was not found, the path did not
        // resolve, or it lies outside the project root; a directory always yields at least itself.
        if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
            excResult = "The path is not found. Only relative paths from project root are supported. Example: if your file path is D:/project_name/dir1/dir2/dir3, the input path should be dir1/dir2/dir3";
        } else {
            excResult  = processResult(project, filesByRelativePath, basePath);
        }
        // The type stays success even when the path was not found; only missing arguments produce
        // fail.
        String excType = "success";
        // An empty listing, e.g. the project root when all its entries are VCS-ignored or hidden,
        // is reported as an empty folder.
        jsonObject.put("excResult", excResult.isEmpty() ? "The folder is empty." : excResult);
        jsonObject.put("type",excType);
        ChatMessageManager.getInstance(project).sendChatMessage(buildResponseMessage(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject),false,false);
    }

    /**
     * Joins the optimized form of the filtered paths with newlines and, when more than 200 paths
     * survive filtering, appends a note with that total, counted before optimization; e.g. 350
     * paths give "showing 200 of 350 files".
     */
    private String processResult(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        List<String> paths = processFiles(project, filesByRelativePath, basePath);
        String excResult = String.join("\n", FileUtils.getOptimizedFileList(paths));
        if (paths.size() > 200) {
            String endMessage = String.format(Locale.ROOT,"File listing truncated (showing 200 of %d files). "
                    + "Use list_files on specific subdirectories for more details.",paths.size());
            // StringUtils.join on an array adds no separator, so this yields the listing, a
            // newline, then the note.
            excResult = StringUtils.join(new String[]{excResult, "\n", endMessage});
        }
        return excResult;
    }

    /**
     * Reports the missing arguments as a JSON object in excResult with type fail, through the same
     * UI message type as a normal preview.
     */
    private void returnListFilePreview(Project project, JSONObject jsonObject, Map<String, String> missingArgumentMap) {
        jsonObject.put("excResult", JSON.toJSONString(missingArgumentMap));
        jsonObject.put("type","fail");
        ChatMessageManager.getInstance(project).sendChatMessage(buildResponseMessage(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject),false,false);
    }

    /**
     * Turns files into paths relative to the base path, e.g. base /home/p and file
     * /home/p/src/A.java give /src/A.java. Null and VCS-ignored files, paths outside the base
     * path, and the base directory itself (whose relative path is empty) are dropped.
     */
    @NotNull
    private static List<String> processFiles(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        return filesByRelativePath.stream()
                .filter(Objects::nonNull)
                .filter(file -> !ChangeListManager.getInstance(project).isIgnoredFile(file))
                .map(VirtualFile::getPath)
                .filter(StringUtils::isNotBlank)
                .map(path -> {
                    if (path.startsWith(basePath)) {
                        return path.substring(basePath.length());
                    }
                    return "";
                })
                .filter(StringUtils::isNotBlank)
                .filter(path -> !path.startsWith("/."))
                .sorted(Comparator.comparingInt(path -> StringUtils.countMatches(path, '/')))
                .collect(Collectors.toList());
    }

    @Override
    public void rollback() {
        return;
    }

    /**
     * Builds one AgentToolResult per tool_result entry, replaces tool_result with them, adds a
     * single ToolResult under tool_results and sends the request body back to the model.
     */
    @Override
    public void execute(JSONObject messageObj,Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        String agentId = requestBody.getString("agentId");
        String excResult = "";
        JSONArray objects = new JSONArray();
        for (Object toolResultObj:toolResultList) {
            if (!(toolResultObj instanceof JSONObject toolResult)){continue;}
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String folderPath = arguments.getString("path");
            if (StringUtils.isNotBlank(folderPath)) {
                folderPath = FileUtil.getRelativeIfAbsolute(project.getBasePath(), folderPath);
            }
            boolean isRecursively = Boolean.parseBoolean(String.valueOf(arguments.getOrDefault("recursive","false")));
            List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, folderPath,isRecursively);
            String basePath = project.getBasePath();
            if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
                excResult = "The path is not found.";
            }  else {
                // Code and ask agents get the 200-entry note; other agents get a listing cut to
                // the MAX_LENGTH character budget.
                if (AgentUtil.isCodeAgent(agentId)||AgentUtil.isAskAgent(project, agentId)){
                    excResult  = processResult(project, filesByRelativePath, basePath);
                }else {
                    List<String> paths = processFiles(project, filesByRelativePath, basePath);
                    excResult = String.join("\n", countTotalCharAndTruncate(paths));
                }
            }
            AgentToolResult agentToolResult = new AgentToolResult();
            agentToolResult.setName(toolResult.getString("name"));
            agentToolResult.setArguments(arguments);
            agentToolResult.setResult(excResult);
            // Only an entry whose status is exactly ok is approved; any other or missing status is
            // rejected.
            agentToolResult.setStatus(Objects.equals(toolResult.getString("status"), "ok") ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
            agentToolResult.setFeedback(toolResult.getString("feedback"));
            objects.add(agentToolResult);
        }
        requestBody.put("currentMode",messageObj.getString("currentMode"));
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);
        ToolResult toolResult;
        // excResult holds the last entry's result, so this single ToolResult reflects only that
        // entry; it is fail only for that exact not-found text, and an empty tool_result list
        // leaves it empty and success.
        toolResult = buildToolExcResult(excResult.equals("The path is not found.") ? "fail" : "success" ,excResult, messageObj.get("arguments")!=null ? messageObj.get("arguments").toString() : "{}",ToolsType.LIST_FILES.getToolName());
        JSONArray toolResults = new JSONArray();
        toolResults.add(toolResult);
        requestBody.put("tool_results", toolResults);
        //本地操作返回给agent的回复
        if(AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)){
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    // 根据相对路径获取文件，相对路径都是相对于项目根目录的
    private static List<VirtualFile> getFilesByRelativePath(@NotNull Project project, @NotNull String relativePath,boolean isRecursively) {
        String basePath = project.getBasePath();
        if (StringUtils.isBlank(basePath)) {
            return Collections.emptyList();
        }
        // get base dir(project dir in absolute path)
        VirtualFile baseDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(basePath);
        if (Objects.isNull(baseDir)) {
            return Collections.emptyList();
        }
        VirtualFile file = baseDir;
        // An empty path, or one made only of dots and slashes such as ".", "./", "/" or "..",
        // stands for the project root itself.
        if (!StringUtils.containsOnly(relativePath, new char[]{'.', '/'})) {
            file = baseDir.findFileByRelativePath(relativePath);
        }
        // With strict set to false the base directory itself passes, and any resolved file that is
        // neither the base directory nor under it is rejected.
        if (Objects.isNull(file) || !VfsUtilCore.isAncestor(baseDir, file, false)) {
            return Collections.emptyList();
        }
        if (file.isDirectory()) {
            return getFilesByDirectory(isRecursively, file);
        }
        return List.of(file);
    }

    /**
     * Returns the directory followed by either its direct children or every descendant; the
     * directory always comes first and processFiles keeps it as an entry unless it is the project
     * root.
     */
    @NotNull
    private static List<VirtualFile> getFilesByDirectory(boolean isRecursively, VirtualFile file) {
        List<VirtualFile> result = new ArrayList<>();
        if (isRecursively) {
            result.add(file);
            result.addAll(getFilesRecursively(file));
            return result;
        }
        result.add(file);
        VirtualFile[] children = file.getChildren();
        if (Objects.nonNull(children)) {
            result.addAll(Arrays.asList(children));
        }
        return result;
    }

    // 递归获取下层所有文件
    private static List<VirtualFile> getFilesRecursively(@NotNull VirtualFile directory) {
        // Walks depth first, adding each child before the contents of that child when it is a
        // directory, so a subtree follows its own directory entry.
        List<VirtualFile> result = new ArrayList<>();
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
     * 统计仓库大小，决定是否进行截断
     */
    private List<String> countTotalCharAndTruncate(List<String> paths) {
        // Removes paths from the end of the depth-sorted list, so the deepest go first, until the
        // total fits; e.g. three 8000-character paths total 24000, dropping the last leaves 16000,
        // so two are kept. A list within budget is returned as is.
        int totalChars = paths.stream().mapToInt(String::length).sum();
        if (totalChars > MAX_LENGTH) {
            int i = paths.size() - 1;
            while (i >= 0 && totalChars > MAX_LENGTH) {
                totalChars -= paths.get(i).length();
                i--;
            }
            int endIndex = i + 1;
            return new ArrayList<>(paths.subList(0, endIndex));
        }
        return paths;
    }
}
