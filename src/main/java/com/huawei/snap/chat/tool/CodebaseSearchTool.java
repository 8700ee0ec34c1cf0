/*
 * Answers a model's codebase-search tool call by asking a cloud wiki service over a streaming HTTP
 * endpoint and returning the collected answer to the model. Control runs from execute through
 * search to sendRequestAndParseStreamResponse, whose callback joins the streamed delta text into
 * one result and hands it to sendMessage. sendMessage writes that result into the first
 * tool_result entry of the request body, shows it in the chat through sendSearchResults and then
 * calls sendModelRequest. Early exits in search (empty query, unparsed repository, no URL, no git
 * info, any exception) also end in sendMessage, so each path that reaches search answers the model
 * once.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CodebaseConfigSettings;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodebaseSearchTool implements BashTool {
    
    private static final Logger log = LoggerFactory.getLogger(CodebaseSearchTool.class);
    private static final String CLOUD_CODEBASE_SEARCH_PATH = "/parsetaskmgt/api/v1/repo/wiki/ask/stream";
    private static final String CODEBASE_PARSE_STATUS_PATH = "/parsetaskmgt/api/v1/groupRepoBranch/queryBranchTreeV2";
    private static final int DEFAULT_TOPK = 10;
    private static final int DEFAULT_SCORE = 5;
    public static final String LOCAL_SEARCH_TAG = "on";
    public static final String CLOUD_SEARCH_TAG = "cloud";
    private final Project project;

    /**
     * Each call builds a new tool; nothing is cached per project.
     */
    public static CodebaseSearchTool getInstance(@NotNull Project project) {
        return new CodebaseSearchTool(project);
    }

    public CodebaseSearchTool(Project project) {
        this.project = project;
        updateUseCloudSearchFromConfig();
    }

    private void updateUseCloudSearchFromConfig() {
        try {
            if (StringUtils.isNotBlank(CodebaseConfigPersistentState.getInstance().stateValue)) {
                CodebaseConfigSettings settings = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue,
                    CodebaseConfigSettings.class);
            }
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
        }
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        if (Objects.isNull(taskParameterObj) || CollectionUtils.isEmpty(taskParameterObj.getJSONArray("tool_result"))) {
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }
        JSONObject arguments = messageObj.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            sendModelRequest(project, requestBody.toJSONString());
            return;
        }
        String path = StringUtils.isEmpty(arguments.getString("path")) ? ".\\/" : arguments.getString("path");
        String query = StringUtils.isEmpty(arguments.getString("query")) ? "" : arguments.getString("query");
        // Only code agents get a value field added to the request body before the search.
        if (AgentUtil.isCodeAgent(agentId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        searchCodeBase(query, path, project, messageObj);
    }

    /**
     * Turns the results into a JSON array of score plus payload (endLine, filePath, rawText,
     * startLine), stores it as the result of the first tool_result entry and resends the whole
     * request body. It relies on taskParameters holding a non-empty tool_result array, which
     * execute checks before calling search.
     */
    private void sendMessage(JSONObject messageObj, Project project, List<CodebaseSearchResult> codebaseResult) {
        String result;
        try {
            List<JSONObject> codebaseResultJs = codebaseResult.stream().map(e -> {
                JSONObject js = new JSONObject();
                js.put("score", e.getScore());
                JSONObject payload = new JSONObject();
                payload.put("endLine", e.getEndLine());
                payload.put("filePath", e.getFilePath());
                payload.put("rawText", e.getContent());
                payload.put("startLine", e.getStartLine());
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
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        JSONObject toolResult = taskParameterObj.getJSONArray("tool_result").getJSONObject(0);
        toolResult.put("result", result);
        // The single updated entry replaces both tool_results and taskParameters.tool_result, so
        // both copies the model sees carry the same result.
        requestBody.put("tool_results", List.of(toolResult));
        taskParameterObj.put("tool_result", List.of(toolResult));
        // taskParameters is written back as an object, replacing the JSON string it was parsed
        // from; toJSONString then serializes it nested.
        requestBody.put("taskParameters", taskParameterObj);
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        sendModelRequest(project, requestBody.toJSONString());
    }

    private void searchCodeBase(String query, String path, Project project, JSONObject messageObj) {
        search(project, query, messageObj);
    }

    public void search(Project project, String query, JSONObject messageObj) {
        // An empty query answers the model with an empty result list. execute maps a missing query
        // to "", so that path ends here.
        if (StringUtils.isEmpty(query)) {
            sendMessage(messageObj, project, new ArrayList<>());
            return;
        }
        // An unparsed repository is answered with one result whose content is a hint text, so the
        // model gets that hint as rawText instead of an empty list.
        if (!AgentCodebaseUtil.isCodebaseParsed(project)) {
            List<CodebaseSearchResult> results = new ArrayList<>();
            CodebaseSearchResult result = new CodebaseSearchResult();
            result.setContent("The code repository has not been parsed. Use the search file tool to search for the code.");
            results.add(result);
            sendMessage(messageObj, project, results);
            return;
        }
        try {
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            // Without a configured URL the model gets an empty result list as the tool result.
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Cloud codebase search URL is not configured");
                sendMessage(messageObj, project, new ArrayList<>());
                return;
            }
            String url = baseUrl + CLOUD_CODEBASE_SEARCH_PATH;
            // Repository id, branch and repo path all come from the project's default git remote.
            String gitUrl = GitUtils.getDefaultGitUrl(project);
            String repoId = GitUtils.getRepositoryIdByUrl(project, gitUrl);
            String branchName = GitUtils.getDefaultBranchName(project);
            Optional<GitInfo> gitInfo = GitUtils.getDefaultGitInfo(project);
            if (gitInfo.isEmpty()) {
                List<CodebaseSearchResult> results = new ArrayList<>();
                CodebaseSearchResult result = new CodebaseSearchResult();
                result.setContent("The code repository has not been parsed. Use the search file tool to search for the code.");
                results.add(result);
                sendMessage(messageObj, project, results);
                return;
            }
            String repoPath = gitInfo.get().getRepoPath();
            // The repo path splits at the first slash, so "team/app/core" gives group "team" and
            // repoName "app/core". A path with no slash makes the group substring throw, which the
            // outer catch turns into an empty result.
            String repoName = repoPath.substring(repoPath.indexOf("/") + 1);
            String group = repoPath.substring(0, repoPath.indexOf("/"));

            JSONObject requestBody = new JSONObject();
            requestBody.put("query", query);
            requestBody.put("branch", branchName);
            requestBody.put("repoId", repoId);
            requestBody.put("chatHistory", new JSONArray());
            requestBody.put("repoName", repoName);
            requestBody.put("group", group);
            // A fresh 32-character hex session id and an empty chatHistory are sent on every
            // search, so each query is asked without earlier context.
            requestBody.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
            requestBody.put("useKnowledge", 1);
            requestBody.put("needWriteKnowledge", true);
            sendRequestAndParseStreamResponse(url, requestBody.toJSONString(), project, messageObj);
        } catch (Exception e) {
            sendMessage(messageObj, project, new ArrayList<>());
            log.error("Failed to search codebase in cloud", e);
        }
    }
    
    /**
     * Chooses the chat display by the current config: cloud mode shows only the first result's
     * content as plain text (empty if there are no results), local mode shows a JSON array of file
     * locations and scores.
     */
    private void sendSearchResults(@NotNull List<CodebaseSearchResult> codebaseResult, Project project) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        if (isUseCloudSearch()) {
            resultObj.put("codebase_type", "Cloud");
            String content = "";
            if (!codebaseResult.isEmpty()) {
                content = codebaseResult.get(0).getContent();
            }
            resultObj.put("value", content);
        } else {
            resultObj.put("codebase_type", "Local");
            resultObj.put("value", buildSearchResults(codebaseResult).toJSONString());
        }
        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    /**
     * Reads the persisted config on every call; a missing or unparsable state, including a null
     * parse result, ends in the catch and means local mode.
     */
    private boolean isUseCloudSearch() {
        try {
            CodebaseConfigSettings configSettings = JSON.parseObject(CodebaseConfigPersistentState.getInstance().stateValue,
                CodebaseConfigSettings.class);
            // The comparison ignores case, so "cloud" and "CLOUD" also select cloud mode.
            return "Cloud".equalsIgnoreCase(configSettings.getCodebaseSwitch());
        } catch (Exception e) {
            log.warn("Failed to parse codebase config settings, using default cloud search switch value", e);
            return false;
        }
    }

    /**
     * Builds the local-mode display list; content is left out and only location and score are
     * kept.
     */
    private JSONArray buildSearchResults(List<CodebaseSearchResult> result) {
        JSONArray resultArray = new JSONArray();
        for (CodebaseSearchResult codebaseSearchResult : result) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("filePath", codebaseSearchResult.getFilePath());
            // The score is rounded to three decimals, e.g. 0.123456 becomes round(123.456) = 123,
            // then 0.123.
            resultObj.put("score", Math.round(codebaseSearchResult.getScore() * 1000.0) / 1000.0);
            resultObj.put("startLine", codebaseSearchResult.getStartLine());
            resultObj.put("endLine", codebaseSearchResult.getEndLine());
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    /**
     * Posts the query with the shared service headers plus a JSON content type and the logged-in
     * user name, then reads the response in the callback. The model is answered from inside the
     * callback, so this method itself only reports failures by throwing.
     */
    private void sendRequestAndParseStreamResponse(String url, String json, Project project, JSONObject messageObj) throws IOException {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.Companion.create(json, mediaType);

        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());
        OkHttpUtil.postByFuncWithReturn(url, headers, body, (responseBody, code, message) -> {
            StringBuilder contentBuilder = new StringBuilder();
            // Only status codes from SUCCESS up to, but not including, MULTIPLE_CHOICES are read;
            // any other status answers the model with an empty list.
            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                // Collect the delta content of each streamed "data:" line
                try (InputStream inputStream = responseBody.byteStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.isEmpty()) {
                            // A "data:" prefix is stripped and the rest trimmed; lines without the
                            // prefix are still tried as JSON.
                            if (line.startsWith("data:")) {
                                line = line.substring(5).trim();
                            }
                            // "[DONE]" ends the stream and carries no JSON, so it is skipped
                            // instead of parsed.
                            if (!line.equals("[DONE]")) {
                                try {
                                    JSONObject jsonResponse = JSON.parseObject(line);
                                    JSONArray choices = jsonResponse.getJSONArray("choices");
                                    if (choices != null && !choices.isEmpty()) {
                                        JSONObject choice = choices.getJSONObject(0);
                                        JSONObject delta = choice.getJSONObject("delta");
                                        if (delta != null) {
                                            String content = delta.getString("content");
                                            if (StringUtils.isNotEmpty(content)) {
                                                contentBuilder.append(content);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    log.warn("Failed to parse line: " + line, e);
                                }
                            }
                        }
                    }
                }
                // Delta contents are joined in stream order, e.g. chunks "Hel" and "lo" become
                // "Hello", and the joined text becomes one result.
                List<CodebaseSearchResult> results = getCodebaseSearchResults(contentBuilder.toString());
                sendMessage(messageObj, project, results);
            } else {
                sendMessage(messageObj, project, new ArrayList<>());
            }
        });
    }

    private List<CodebaseSearchResult> getCodebaseSearchResults(String content) {
        List<CodebaseSearchResult> results = new ArrayList<>();
        CodebaseSearchResult codebaseSearchResult = new CodebaseSearchResult();
        codebaseSearchResult.setContent(content);
        codebaseSearchResult.setScore(1.0f);
        codebaseSearchResult.setFilePath("cloud codebase result");
        codebaseSearchResult.setStartLine(0);
        codebaseSearchResult.setEndLine(0);
        results.add(codebaseSearchResult);
        return results;
    }
}
