/*
 * Answers an agent's codebase-search tool call by searching the cloud codebase service and sending
 * the hits back into the conversation. execute checks that the message carries a tool_result entry
 * and a query argument. searchCodeBase then takes the project's first two codebase ids as the
 * baseline and the personal codebase. search first asks whether the baseline is indexed, then
 * posts the query, reads the matching line ranges from local files, removes duplicate nodes and
 * sorts by score. sendMessage writes the serialized results into the first tool_result entry and
 * queues the request again, while sendSearchResults shows the top hit in the chat panel.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码仓搜索工具
 */
public class CodebaseHcTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodebaseHcTool.class);

    private static final String CLOUD_CODEBASE_SEARCH_PATH = "/api/v1/codebase/rag/search";

    private static final String CLOUD_CODEBASE_STATUS_PATH = "/api/v1/codebase/%s";

    /**
     * This is the number of hits requested from the cloud search as top_k.
     */
    private static final int DEFAULT_TOPK = 10;

    private Project project = null;

    public static CodebaseHcTool getInstance(@NotNull Project project) {
        if (project == null) {
            $$$reportNull$$$0(0);
        }

        return new CodebaseHcTool(project);
    }

    public CodebaseHcTool() {
    }

    public CodebaseHcTool(Project project) {
        this.project = project;
        // The constructor that takes a project reads the persisted config at once; the no-argument
        // constructor skips this.
        updateUseCloudSearchFromConfig();
    }

    /**
     * The persisted state is parsed only when it is not blank. A parse failure is logged as a
     * warning and not rethrown, so building the tool never fails on bad config.
     */
    private void updateUseCloudSearchFromConfig() {
        try {
            if (StringUtils.isNotBlank(CodebaseConfigPersistentState.getInstance().stateValue)) {
                CodebaseConfigSettings
                        config =
                        JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue,
                                CodebaseConfigSettings.class);
            }
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
        }
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // The tool flag is set before any validation, so it is set even when execute returns
        // early.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        requestBody.getString("agentId");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        // taskParameters must hold a non-empty tool_result array. sendMessage later reads element
        // 0 of that array, so this check is its precondition.
        if (Objects.isNull(taskParameterObj) || CollectionUtils.isEmpty(taskParameterObj.getJSONArray("tool_result"))) {
            return "";
        }

        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            return "";
        }
        // Empty arguments fall back to defaults: the path gets a fixed default, and the query
        // becomes "". An empty query later makes search return without sending anything.
        String path = StringUtils.isEmpty(arguments.getString("path")) ? ".\\/" : arguments.getString("path");
        String query = StringUtils.isEmpty(arguments.getString("query")) ? "" : arguments.getString("query");

        searchCodeBase(query, path, project, messageObj);

        // The search outcome is never returned here. It reaches the agent through
        // addQuestionByClick in sendMessage, so execute always returns "".
        return "";
    }

    /**
     * 反馈工具结果并继续下一条消息
     *
     * @param messageObj 消息对象
     * @param project IDEA项目实例
     */
    private void sendMessage(JSONObject messageObj, Project project, List<CodebaseSearchResult> codebaseResult) {
        // Every search result becomes {score, payload:{endLine, filePath, rawText, startLine}}. If
        // that mapping throws, the panel gets an empty result list and the tool result becomes a
        // fixed "temporarily unavailable" text, so the conversation still continues.
        String result;
        try {
            List<JSONObject> codebaseResultJs = codebaseResult.stream().map(searchResult -> {
                JSONObject js = new JSONObject();
                js.put("score", searchResult.getScore());
                JSONObject payload = new JSONObject();
                payload.put("endLine", searchResult.getEndLine());
                payload.put("filePath", searchResult.getFilePath());
                payload.put("rawText", searchResult.getContent());
                payload.put("startLine", searchResult.getStartLine());
                js.put("payload", payload);
                return js;
            }).collect(Collectors.toList());
            result = JSON.toJSONString(codebaseResultJs);
            sendSearchResults(codebaseResult, project);
        } catch (Exception e) {
            sendSearchResults(new ArrayList<>(), project);
            result = "The codebase is temporarily unavailable. Please use another tool.";
            log.error("search codebase error : ", e);
        }

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject
                taskParameterObj =
                JSONObject.parseObject(requestBody.getString("taskParameters"));
        // Only the first tool_result entry is updated. The same entry is stored under both
        // "tool_results" on the request body and "tool_result" in the task parameters before the
        // request is queued again.
        JSONObject toolResult = taskParameterObj.getJSONArray("tool_result").getJSONObject(0);
        toolResult.put("result", result);
        requestBody.put("tool_results", List.of(toolResult));
        taskParameterObj.put("tool_result", List.of(toolResult));
        requestBody.put("taskParameters", taskParameterObj);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    /**
     * 使用项目的基线与个人代码仓ID进行云端检索
     */
    private void searchCodeBase(String query, String path, Project project, JSONObject messageObj) {
        List<String> codebaseIdList = CodeBaseService.getInstance().getCodebaseIdList(project);
        // Fewer than two ids ends the search silently: no message is sent back for this tool call.
        // Ids past the second are ignored.
        if (codebaseIdList.isEmpty() || codebaseIdList.size() < 2) {
            log.warn("[codebase] codebase id list is empty, please check codebase index");
            return;
        }

        log.info("[codebase] get codebase id list: {}", codebaseIdList);
        String baseCodebaseId = codebaseIdList.get(0);
        String personalCodebaseId = codebaseIdList.get(1);

        search(baseCodebaseId, personalCodebaseId, query, messageObj, project);
    }

    /**
     * 判断代码仓是否已经完成开发空间代码仓的索引并入库
     *
     * @param codebaseId 代码仓ID
     * @param project 项目
     *
     * @return 是否已完成索引
     */
    private boolean isCodeBaseIndexed(String codebaseId, Project project) throws IOException {
        // The check returns true only when the service answers success=true with data.status equal
        // to "INDEXED". A missing URL, an empty response, success=false or any other status all
        // give false.
        String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
        if (StringUtils.isEmpty(baseUrl)) {
            log.error("Cloud codebase search URL is not configured");
            return false;
        }

        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Content-Type", "application/json");
        headers.put("Agent-Type", "RagAgent");
        headers.put("X-Language", I18nUtil.getXLanguage());
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        String getStatusUrl = baseUrl + String.format(CLOUD_CODEBASE_STATUS_PATH, codebaseId);
        // The status request adds the RagAgent type and the current user name to the shared
        // service headers.
        Optional<HttpResponse>
                httpResponse =
                LoginService.getInstance().syncGet(project, getStatusUrl, headers, new LinkedHashMap<>());

        if (httpResponse.isEmpty()) {
            return false;
        }

        String resp = httpResponse.get().getBodyAsString();
        JSONObject jsonResponse = JSON.parseObject(resp);
        boolean success = jsonResponse.getBooleanValue("success");
        if (success) {
            JSONObject data = jsonResponse.getJSONObject("data");
            if (StringUtils.equals(data.getString("status"), "INDEXED")) {
                return true;
            }
        }

        return false;
    }

    public void search(String baseCodebaseId, String personalCodebaseId, String query, JSONObject messageObj,
                       Project project) {
        if (StringUtils.isEmpty(query)) {
            return;
        }

        try {
            // 查询代码仓状态
            if (!isCodeBaseIndexed(baseCodebaseId, project)) {
                List<CodebaseSearchResult> results = new ArrayList<>();
                CodebaseSearchResult result = new CodebaseSearchResult();
                result.setContent("The code repository has not " + "been parsed. Use the search file tool to search for " + "the code.");
                results.add(result);
                sendMessage(messageObj, project, results);
                return;
            }

            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("query", query);
            requestBody.put("base_codebase_id", baseCodebaseId);
            requestBody.put("personal_codebase_id", personalCodebaseId);
            requestBody.put("top_k", DEFAULT_TOPK);
            // Every call gets a fresh session id: a random UUID with its dashes removed.
            requestBody.put("session_id", UUID.randomUUID().toString().replace("-", ""));

            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("Content-Type", "application/json");
            headers.put("X-Language", I18nUtil.getXLanguage());

            String url = baseUrl + CLOUD_CODEBASE_SEARCH_PATH;
            Pair<Integer, String>
                    response =
                    RequestService.getInstance().applySyncPost(url, headers, requestBody, AgentType.RAGAGENT);
            String resp = response.getSecond();

            // Exceptions thrown while parsing or reading, such as a missing data or personal
            // array, are caught below, and an empty result list is sent, so the agent always gets
            // an answer.
            JSONObject jsonResponse = JSON.parseObject(resp);
            List<CodebaseSearchResult> results = new ArrayList<>();
            boolean success = jsonResponse.getBooleanValue("success");
            if (success) {
                // 解析成功
                JSONObject data = jsonResponse.getJSONObject("data");
                JSONArray baseline = data.getJSONArray("baseline");
                JSONArray personal = data.getJSONArray("personal");
                // Personal hits are appended after the baseline hits, so in the loop baseline
                // entries come before personal ones.
                baseline.addAll(personal);

                for (Object item : baseline) {
                    JSONObject obj = (JSONObject) item;
                    JSONObject metadata = obj.getJSONObject("metadata");

                    int startLine = metadata.getIntValue("startLineNumber");
                    int endLine = metadata.getIntValue("endLineNumber");

                    // The content comes from the local project copy of the file, not from the
                    // response body. If that range cannot be read, the content is "".
                    String
                            content =
                            readLines(project.getBasePath(), obj.getString("path"), startLine, endLine);
                    CodebaseSearchResult
                            result =
                            CodebaseSearchResult.builder()
                                    .nodeId(obj.getString("node_id"))
                                    .filePath(obj.getString("path"))
                                    .score(obj.getFloatValue("score"))
                                    .startLine(startLine)
                                    .endLine(endLine)
                                    .content(content)
                                    .build();
                    results.add(result);
                }
            } else {
                // 解析失败
                log.error("Failed to search codebase in cloud, resp: {}", resp);
            }

            // Duplicates are removed by node id, keeping the first occurrence, so a baseline hit
            // wins over a personal hit with the same node. For example, baseline A 0.5 and
            // personal A 0.9 keep A 0.5. The survivors are then sorted by score, highest first.
            List<CodebaseSearchResult>
                    sortedResults =
                    results.stream()
                            .collect(Collectors.toMap(CodebaseSearchResult::getNodeId, r -> r, (first, second) -> first))
                            .values().stream()
                            .sorted(Comparator.comparing(CodebaseSearchResult::getScore).reversed())
                            .collect(Collectors.toList());
            sendMessage(messageObj, project, sortedResults);
        } catch (Exception e) {
            sendMessage(messageObj, project, new ArrayList<>());
            log.error("Failed to search codebase in cloud", e);
        }
    }

    /**
     * 创建检索结果消息对象并发送至聊天面板
     *
     * @param codebaseResult 检索结果列表
     * @param project IDEA项目实例
     */
    private void sendSearchResults(@NotNull List<CodebaseSearchResult> codebaseResult, Project project) {
        if (codebaseResult == null) {
            $$$reportNull$$$0(1);
        }

        // The panel receives only the content of the first result, which after sorting is the
        // highest-scoring one, or "" when there are no results.
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        resultObj.put("codebase_type", "Cloud");

        String content = "";
        if (!codebaseResult.isEmpty()) {
            content = codebaseResult.get(0).getContent();
        }
        resultObj.put("value", content);

        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Returns lines startLine through endLine, 1-based and inclusive, joined with "\n". It returns
     * "" for null bounds, a path that normalizes outside the project root (such as one starting
     * with ".."), a missing file, an invalid range, a start past the end of the file, or an
     * IOException.
     */
    public static String readLines(String projectPath, String relativePath, Integer startLine, Integer endLine) {
        try {
            if (startLine == null || endLine == null) {
                return "";
            }

            // 1. 构建文件绝对路径
            Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
            Path filePath = Paths.get(projectPath, relativePath).toAbsolutePath().normalize();
            if (!filePath.startsWith(basePath)) {
                log.error("File is outside the project: " + relativePath);
                return "";
            }

            // 2. 检查文件是否存在
            if (!Files.exists(filePath)) {
                log.error("File does not exist: " + filePath);
                return "";
            }

            // 3. 校验行号有效性（行号从1开始）
            if (startLine < 1 || endLine < startLine) {
                log.error("Invalid line range: " + startLine + "-" + endLine);
                return "";
            }

            List<String> allLines = Files.readAllLines(filePath);

            // 5. 处理超出文件范围的行号
            if (startLine > allLines.size()) {
                log.error("Start line exceeds file length: " + startLine);
                return "";
            }

            int end = Math.min(endLine, allLines.size());
            return allLines.subList(startLine - 1, end).stream().collect(Collectors.joining("\n"));

        } catch (IOException e) {
            log.error("Failed to read file: " + e.getMessage());
            return "";
        }
    }

    private static void $$$reportNull$$$0(int index) {
        // Illegal arguments are passed to methods annotated with @NotNull.
        // The following IDs correspond to method names:
        // 0 - getInstance, 1 - sendSearchResults

        Object[] args = new Object[3];
        // Index 1 maps to codebaseResult in sendSearchResults; every other index maps to project
        // in getInstance.
        switch (index) {
            case 1:
                args[0] = "codebaseResult";
                break;
            default:
                args[0] = "project";
        }
        args[1] = "com/huawei/snap/chat/agent/codeagent/tools/CodebaseHcTool";
        switch (index) {
            case 1:
                args[2] = "sendSearchResults";
                break;
            default:
                args[2] = "getInstance";
        }

        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(msg);
    }
}
