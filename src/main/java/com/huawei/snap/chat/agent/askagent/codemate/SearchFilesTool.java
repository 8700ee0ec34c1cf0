/*
 * Handles the agent's search-files tool call. It resolves the requested path against the project
 * root, rejects paths that normalise outside it, runs a ripgrep search through a new RipGrepUtil,
 * pushes file names and start lines to the chat view, and sends the results back to the model.
 * Code and ask agents receive the full structured results in an AgentToolResult; other agents
 * receive only the list of file paths. The results go into the request body under tool_results,
 * and also under taskParameters.tool_result when taskParameters parses, before sendModelRequest
 * forwards the body.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.askagent.codemate.model.searchfile.SearchFilesResultEntity;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFilesTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(SearchFilesTool.class);
    private final Project project;

    /**
     * Returns a new tool on every call; nothing is cached.
     */
    public static SearchFilesTool getInstance(@NotNull Project project) {
        return new SearchFilesTool(project);
    }

    public SearchFilesTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String agentId = requestBody.getString("agentId");
        // Never null: a failed search or a path outside the project gives an empty list.
        List<SearchFilesResultEntity> resultList = doSearchWithRipGrep(project, arguments);
        JSONArray objects = new JSONArray();
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            // 新接口
            AgentToolResult agentToolResult = buildToolExcResult(resultList, arguments, ToolsType.SEARCH_FILES.getToolName());
            // currentMode and value are set only on this branch; the old-interface branch leaves
            // them as received.
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            objects.add(agentToolResult);
        } else {
            // 老接口,返回result中只要返回path
            final String excType = "success";
            // Example: two found files give a JSON string array holding their two paths; null
            // entities are filtered out first.
            List<String> list = resultList.stream().filter(Objects::nonNull).map(SearchFilesResultEntity::getFilePath).collect(Collectors.toList());
            ToolResult toolResult = buildToolExcResult(excType, JSON.toJSONString(list), JSON.toJSONString(arguments), ToolsType.SEARCH_FILES.getToolName());
            objects.add(toolResult);
        }
        requestBody.put("tool_results", objects);
        // taskParameters arrives as a JSON string. parseObject yields null when it is absent, and
        // then only tool_results carries the results.
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        if (taskParameterObj != null) {
            taskParameterObj.put("tool_result", objects);
            requestBody.put("taskParameters", taskParameterObj);
        }
        sendModelRequest(project, requestBody.toJSONString());
    }


    /**
     * 执行ASK和CODE 命令 搜索
     */
    @NotNull
    private List<SearchFilesResultEntity> doSearchWithRipGrep(Project project, JSONObject searchText) {
        // regex is passed to rg unchanged; file_pattern becomes the --glob filter when it is not
        // blank.
        String regex = searchText.getString("regex");
        String filePattern = searchText.getString("file_pattern");
        String path = searchText.getString("path");
        // A null "path" argument is treated as "." by generateSearchPath, i.e. the project root.
        path = generateSearchPath(project, path);
        if (path == null) {
            log.warn("search path is outside of the project directory");
            return new ArrayList<>();
        }
        List<SearchFilesResultEntity> resultList;
        try {
            // Each search builds a new RipGrepUtil, so the rg binary is extracted again on every
            // call.
            resultList = new RipGrepUtil().search(regex, path, filePattern);
            // The chat view is updated only after a successful search; on failure nothing is shown
            // there and the model receives an empty list.
            sendSearchResults(resultList, project);
        } catch (IOException | InterruptedException e) {
            log.error("search files failed due to: {}", e.getMessage());
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    /**
     * 生成正确搜索路径。
     * @param project 当前打开对应的项目
     * @param path 未处理前的路径。格式： ./path
     * @return 处理后的真实路径，若路径超出项目目录则返回 null
     */
    private static String generateSearchPath(Project project, String path) {
        path = Objects.toString(path, ".");
        // Examples with base /home/p: './src' gives /home/p/src, '.' gives /home/p, and 'src'
        // gives /home/p/src.
        if (path.startsWith("./") && Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath() + path.substring(1);
        } else if (path.equals(".") && Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath();
        } else if (Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath() + "/" + path;
        }
        // The check runs on the normalised form, so 'a/../../x' resolves to /home/x and yields
        // null. With no base path, the path is returned unchanged and unchecked.
        if (Objects.nonNull(project.getBasePath()) && !isInsideBase(project.getBasePath(), path)) {
            return null;
        }
        return path;
    }

    private static boolean isInsideBase(String basePath, String path) {
        try {
            // toAbsolutePath resolves relative values against the JVM working directory, and
            // normalize then removes '.' and '..' segments.
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path resolved = Paths.get(path).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /home/project2 does not count as
            // inside /home/project.
            return resolved.startsWith(base);
        } catch (InvalidPathException e) {
            // A string that cannot form a path counts as outside.
            return false;
        }
    }

    /**
     * 发送搜索结果到前端。
     */
    private void sendSearchResults(List<SearchFilesResultEntity> resultList, Project project) {
        JSONObject resultObj = new JSONObject();
        JSONArray resultArray = new JSONArray();
        for (SearchFilesResultEntity result : resultList) {
            JSONObject obj = new JSONObject();
            obj.put("filePath", subStringPath(result));
            // For each file, only the start line of its first group is sent.
            obj.put("startLine", result.getFileResult().get(0).getLineRange().getStartLine());
            resultArray.add(obj);
        }
        resultObj.put("type", ChatMessageGetType.RETURN_SEARCH_FILES_RESULT.getType());
        resultObj.put("value", resultArray.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Example: C:\proj\src\A.java gives A.java.
     */
    private static String subStringPath(SearchFilesResultEntity result) {
        // 获取文件路径
        String searchPath = result.getFilePath();
        // 找到最后一个分隔符的位置，没有找到时为-1，此时返回整个路径
        int index = searchPath.lastIndexOf("\\");
        // 提取文件名
        return searchPath.substring(index + 1);
    }

    /**
     * 构建工具执行结果信息
     */
    public AgentToolResult buildToolExcResult(List<SearchFilesResultEntity> excResult, JSONObject arguments, String toolName) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolName);
        agentToolResult.setArguments(arguments);
        agentToolResult.setResult(JSON.toJSONString(excResult));
        agentToolResult.setStatus(StatusEnum.APPROVE.getStatus());
        agentToolResult.setIsNewClient(Boolean.TRUE);
        return agentToolResult;
    }
}
