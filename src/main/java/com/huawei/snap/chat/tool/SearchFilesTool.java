/*
 * Runs a ripgrep regex search for a chat tool call and passes the hits on to the model. execute
 * reads the request body and arguments, resolves the search path against the project base
 * directory, and runs RipGrepUtil. It shows file names and line numbers in the chat through
 * ChatMessageManager, then wraps the results in a tool result whose shape depends on the agent
 * type. The results go into tool_results and, when taskParameters parses to an object, into it
 * too, before the whole request body is sent on with sendModelRequest. A path that resolves
 * outside the project, or a failed search, gives an empty result list rather than an error.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.SearchFilesResultEntity;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.util.RipGrepUtil;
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

    public static SearchFilesTool getInstance(@NotNull Project project) {
        return new SearchFilesTool(project);
    }

    public SearchFilesTool(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String agentId = requestBody.getString("agentId");
        // 使用 RipGrepUtil 进行搜索
        List<SearchFilesResultEntity> resultList = doSearchWithRipGrep(project, arguments);
        JSONArray objects = new JSONArray();
        // Agents that are neither code nor ask agents get only a JSON array of file paths. Code
        // and ask agents get the full entities, with context text and line number, plus the
        // current mode and a value built from the message.
        if (!AgentUtil.isCodeAgent(agentId) && !AgentUtil.isAskAgent(project, agentId)) {
            // 将搜索结果的文件路径组装到toolResult中
            String excType = "success";
            // 提取所有有效文件路径
            List<String> list = resultList.stream()
                    .filter(Objects::nonNull)
                    .map(SearchFilesResultEntity::getFilePath)
                    .collect(Collectors.toList());
            ToolResult toolResult = buildToolExcResult(excType, JSON.toJSONString(list),
                    JSON.toJSONString(arguments), ToolsType.SEARCH_FILES.getToolName());
            objects.add(toolResult);
        } else {
            AgentToolResult agentToolResult = buildToolExcResult(resultList,
                    arguments, ToolsType.SEARCH_FILES.getToolName());
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            objects.add(agentToolResult);
        }
        requestBody.put("tool_results", objects);
        // taskParameters arrives as a JSON string. It is parsed, given the same results under
        // tool_result, and put back as an object. When parsing gives null, the body keeps
        // taskParameters untouched.
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        if (taskParameterObj != null) {
            taskParameterObj.put("tool_result", objects);
            requestBody.put("taskParameters", taskParameterObj);
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    /**
     * 使用 RipGrepUtil 执行搜索并返回结果列表。
     *
     * @param project    当前项目对象
     * @param searchText 包含搜索参数的 JSON 对象
     * @return 搜索结果列表，如果失败则返回空列表
     */
    @NotNull
    private List<SearchFilesResultEntity> doSearchWithRipGrep(Project project, JSONObject searchText) {
        // 获取搜索的正则表达式和路径
        String regex = searchText.getString("regex");
        // A null path means the resolved directory lies outside the project, so rg is never
        // started.
        String path = generateSearchPath(project, searchText.getString("path"));
        if (path == null) {
            log.warn("search path is outside of the project directory");
            return new ArrayList<>();
        }

        List<SearchFilesResultEntity> resultList;
        try {
            // 创建 RipGrepUtil 实例并执行搜索
            RipGrepUtil ripGrepUtil = new RipGrepUtil();
            resultList = ripGrepUtil.search(regex, path, project.getBasePath());
            // The chat view gets the hits only when rg ran. On failure the model still receives an
            // empty list.
            sendSearchResults(resultList, project);
        } catch (IOException | InterruptedException e) {
            log.error("search files failed due to: {}", e.getMessage());
            resultList = new ArrayList<>();
        }
        return resultList;
    }

    /**
     * 生成搜索路径。
     *
     * @param project 当前项目对象
     * @param path    原始相对路径或绝对路径
     * @return 处理后的完整路径，若路径超出项目目录则返回 null
     */
    private static String generateSearchPath(Project project, String path) {
        // A missing path means the project root. Every other value, absolute or not, is appended
        // to the base path: with base /home/p, null or "." gives /home/p, and both "./src" and
        // "src" give /home/p/src.
        path = Objects.toString(path, ".");
        // 如果路径以"./"开头，则替换为项目基路径
        if (path.startsWith("./") && Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath() + "/" + path.substring(2);
        } else if (path.equals(".") && Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath();
        } else if (Objects.nonNull(project.getBasePath())) {
            path = project.getBasePath() + "/" + path;
        }
        // Containment is checked only when the project has a base path. Without one, the path is
        // used as given.
        if (Objects.nonNull(project.getBasePath()) && !isWithinBasePath(project.getBasePath(), path)) {
            return null;
        }
        return path;
    }

    /**
     * Both paths are made absolute and normalized so ".." segments are resolved before comparing:
     * /home/p/../x becomes /home/x, which fails the check. Path.startsWith compares whole name
     * elements, so /home/pp is not inside /home/p. A malformed path counts as outside.
     */
    private static boolean isWithinBasePath(String basePath, String path) {
        try {
            Path base = Paths.get(basePath).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * 将搜索结果发送到聊天消息管理器。
     *
     * @param resultList 搜索结果列表
     * @param project    当前项目对象
     */
    private void sendSearchResults(List<SearchFilesResultEntity> resultList, Project project) {
        // The value is a JSON string inside the message, with one object per hit holding the
        // shortened file name and the match line number as startLine.
        JSONObject resultObj = new JSONObject();
        JSONArray resultArray = new JSONArray();
        // 构建结果数组
        for (SearchFilesResultEntity result : resultList) {
            JSONObject obj = new JSONObject();
            obj.put("filePath", subStringPath(result));
            obj.put("startLine", result.getLineNumber());
            resultArray.add(obj);
        }
        // 填充结果对象并发送消息
        resultObj.put("type", ChatMessageGetType.RETURN_SEARCH_FILES_RESULT.getType());
        resultObj.put("value", resultArray.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Keeps only what follows the last backslash, so a Windows path such as C:\proj\A.java is
     * shown as A.java.
     */
    private static String subStringPath(SearchFilesResultEntity result) {
        String searchPath = result.getFilePath();
        int index = searchPath.lastIndexOf("\\");
        index = index == -1 ? 0 : index;
        searchPath = searchPath.substring(index + 1);
        return searchPath;
    }

    /**
     * Serializes the whole entity list, so the model sees each file's path, combined context text
     * and line number. The status is always set to approve.
     */
    public AgentToolResult buildToolExcResult(List<SearchFilesResultEntity> excResult,
                                              JSONObject arguments, String toolName) {
        AgentToolResult agentToolResult = new AgentToolResult();
        agentToolResult.setName(toolName);
        agentToolResult.setArguments(arguments);
        agentToolResult.setResult(JSON.toJSONString(excResult));
        agentToolResult.setStatus(StatusEnum.APPROVE.getStatus());
        agentToolResult.setIsNewClient(Boolean.TRUE);
        return agentToolResult;
    }
}
