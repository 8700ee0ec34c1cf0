/*
 * Runs a cloud codebase search for the agent and feeds the answer both to the chat view and back
 * to the model. execute checks that the request carries task parameters with a tool_result entry
 * and tool arguments, then search checks that the codebase is parsed, builds a JSON request from
 * the remote vector store settings and posts it to a streaming endpoint. Streamed chunks are
 * gathered into one answer, which is pushed to the view after each line; at the end marker it is
 * written into the first tool_result entry and sent to the model. Each project keeps one call in
 * CodeAgentService: a new search cancels the stored call and stores its own.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.huawei.snap.codebasecore.model.CodeBaseSettingPageInfo;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Designed to call the cloud codebase search service and return results to the AI agent.
 */
public class CodebaseTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodebaseTool.class);

    /**
     * The path to stream the answer from the codebase when using a query string.
     */
    private static final String CLOUD_CODEBASE_SEARCH_PATH = "/parsetaskmgt/api/v1/repo/wiki/ask/stream";

    /**
     * Generic text shown in the view when the HTTP status is not a success, when reading the
     * stream fails, or when search throws.
     */
    private static final String CLOUD_CODEBASE_QUEST_ERROR = "The current tool is unavailable. Please select "
            + "another tool to resolve the issue.";

    /**
     * Entry point for the code agent to search code information.
     * @param messageObj The message information of the model request, including the normal information of the
     *                   dialog and the extended information of the client.
     * @param project Current project.
     * @param toolResult Parameters of the tool to be invoked.
     * @return empty
     */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject toolArguments = toolResult.getJSONObject("arguments");
        // The tool flag is set before the checks below, so it stays set even when execute returns
        // early.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        // The first tool_result entry is needed later, both when the stream ends and on the error
        // path, so without it nothing is searched.
        if (Objects.isNull(taskParameterObj) || ObjectUtils.isEmpty(taskParameterObj.getJSONArray("tool_result"))) {
            return "";
        }
        if (Objects.isNull(toolArguments)) {
            return "";
        }
        String query = toolArguments.getString("query");
        search(project, query, messageObj);
        // Always empty: the answer reaches the model later, through sendModelRequest or
        // sendExeResult, not through this return value.
        return "";
    }

    /**
     * If sending the text throws, one more message is sent with an empty value and the error is
     * logged; if that second send also throws, the exception goes to the caller.
     */
    private void sendMessageToWebView(Project project, String codebaseResult, JSONObject messageObj) {
        try {
            sendSearchResults(codebaseResult, project, messageObj);
        } catch (Exception e) {
            sendSearchResults("", project, messageObj);
            log.error("search codebase error : ",e);
        }
    }

    /**
     * In the codebase, search the user input query and send the streamed answer to the view.
     *
     * @param project current project
     * @param query the user input
     */
    public void search(Project project, String query, JSONObject messageObj) {
        // A null or empty query sends nothing to the view or the model.
        if (StringUtils.isEmpty(query)) {
            return;
        }

        // if the codebase has not been parsed, return an explanation
        if (!AgentCodebaseUtil.isCodebaseParsed(project)) {
            // This explanation goes only to the view; no tool result is sent to the model on this
            // path.
            sendMessageToWebView(project, "The code repository has not been parsed. Use the search file tool to "
                + "search for the code.", messageObj);
            return;
        }

        try {
            String baseUrl = TsBotServiceUtil.getCodebaseSearchUrl();
            // With no base URL the method only logs and returns, so neither the view nor the model
            // hears anything.
            if (StringUtils.isEmpty(baseUrl)) {
                log.error("Cloud codebase search URL is not configured");
                return;
            }

            // The settings supply the remote URL, branch, repo id and repository name for the
            // request body; a null result throws NullPointerException, which the catch below
            // reports.
            CodeBaseSettingPageInfo settingPageInfo = CodeBaseService.getInstance().checkRemoteVectorStoreStatus(
                project,
                null,
                null);

            String remoteUrl = settingPageInfo.getRemoteUrl();
            String repoPath = GitUtils.parseRemoteRepoPath(remoteUrl);

            // The group is cut from the repository path before its first slash; a path with no
            // slash makes indexOf return -1 and substring throws, which the catch below reports.
            String group = repoPath.substring(0, repoPath.indexOf("/"));
            JSONObject requestBody = new JSONObject();
            requestBody.put("query", query);
            requestBody.put("branch", settingPageInfo.getCurrentBranch());
            requestBody.put("repoId", settingPageInfo.getRepoId());
            requestBody.put("chatHistory", new JSONArray());
            requestBody.put("repoName", settingPageInfo.getRepositoryName());
            requestBody.put("group", group);
            // Each search gets a fresh session id: the 36-character UUID loses its four hyphens
            // and becomes 32 hex characters.
            requestBody.put("sessionId", UUID.randomUUID().toString().replace("-", ""));
            requestBody.put("useKnowledge", 1);
            requestBody.put("needWriteKnowledge", true);

            String url = baseUrl + CLOUD_CODEBASE_SEARCH_PATH;
            // The request runs asynchronously; only exceptions raised while building or sending it
            // reach the catch below.
            sendRequestAndParseStreamResponse(url, requestBody.toJSONString(), project, messageObj);
        } catch (Exception e) {
            log.error("Failed to search codebase in cloud", e);
            JSONObject modelRequestBody = messageObj.getJSONObject("requestBody");
            // The error path parses taskParameters again to get the first tool_result entry, so
            // the model receives the exception message as the tool result while the view shows the
            // generic error.
            JSONObject args = JSONObject.parseObject(modelRequestBody.getString("taskParameters"))
                .getJSONArray("tool_result").getJSONObject(0);
            sendExeResult(project, args, e.getMessage(), modelRequestBody, messageObj.getString("chatId"));
            sendMessageToWebView(project, CLOUD_CODEBASE_QUEST_ERROR, messageObj);
        }
    }

    /**
     * Each message carries the full text gathered so far in value, not just the latest chunk,
     * tagged with the codebase result type and codebase_type Cloud.
     */
    private void sendSearchResults(String codebaseResult, Project project, JSONObject messageObj) {
        JSONObject result = new JSONObject();
        result.put("type", ChatMessageGetType.RETURN_CODEBASE_SEARCH_RESULT.getType());
        result.put("codebase_type", "Cloud");
        result.put("value", codebaseResult);
        sendMsgToView(project, result.toJSONString(), messageObj);
    }

    private void sendRequestAndParseStreamResponse(String url, String json,  Project project,
                                                   JSONObject messageObj) throws IOException {
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.Companion.create(json, mediaType);
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Content-Type", "application/json");
        headers.put("x-current-user", LoginService.getInstance().getUserName());

        // Collects the delta content from every line of one response; the [DONE] branch hands the
        // whole text to the model.
        final StringBuilder contentBuilder = new StringBuilder();
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameterObj = JSONObject.parseObject(requestBody.getString("taskParameters"));
        // These objects come from messageObj and are changed in place at [DONE]; requestBody is
        // then reused as the next model request.
        JSONObject args = taskParameterObj.getJSONArray("tool_result").getJSONObject(0);
        String chatId = messageObj.getString("chatId");
        Call lastCodeBaseCall = CodeAgentService.getInstance(project).getCodeBaseCall();
        // Cancelling the previous call leaves only the newest search streaming; the callbacks
        // check call.isCanceled() so that output from a superseded call is dropped.
        if(lastCodeBaseCall != null) {
            lastCodeBaseCall.cancel();
        }

        Call codeBasecall = OkHttpUtil.postByFuncWithReturnCall(url, headers, body, (responseBody, code, message, call) -> {
            // Any code below SUCCESS or at or above MULTIPLE_CHOICES only shows the error in the
            // view; the model gets no tool result on this path.
            if (code < HttpStatusCode.SUCCESS.getCode() || code >= HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                sendMessageToWebView(project, CLOUD_CODEBASE_QUEST_ERROR, messageObj);
                return;
            }
            try {
                // 直接从响应体流中读取
                try(InputStream inputStream = responseBody.byteStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))){
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // 跳过空行
                            if (line.isEmpty()) {
                                continue;
                            }

                        // 移除可能的"data:"前缀
                        if (line.startsWith("data:")) {
                            // Event-stream lines look like "data: {...}"; substring(5) removes
                            // "data:" and trim removes the space that follows.
                            line = line.substring(5).trim();
                        }

                        // 检查是否是结束标记
                        if (line.equals("[DONE]")) {
                            // At the end marker, result holds the gathered text and toolCallId is
                            // copied from the entry's id. Both tool_results and
                            // taskParameters.tool_result become one-element lists holding that
                            // entry, and currentMode is copied from messageObj.
                            args.put("result", contentBuilder.toString());
                            args.put("toolCallId",  args.getString("id"));
                            requestBody.put("tool_results", List.of(args));
                            taskParameterObj.put("tool_result", List.of(args));
                            requestBody.put("taskParameters", taskParameterObj);
                            requestBody.put("currentMode", messageObj.getString("currentMode"));
                            // Checked just before the model request, so a search that was replaced
                            // while streaming never starts a new model turn.
                            if(call.isCanceled()) {
                                return;
                            }
                            CodeAgentService.getInstance(project).sendModelRequest(project, requestBody, chatId);
                        } else {
                            try {
                                // 尝试解析JSON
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
                            if(call.isCanceled()) {
                                return;
                            }
                            // The view receives the whole gathered text after each line except the
                            // end marker.
                            sendMessageToWebView(project, contentBuilder.toString(), messageObj);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("prase error: ", e);
                if (call.isCanceled()) {
                    return;
                }
                // A stream failure of a call that was not cancelled is still reported to the model
                // as the tool result so the agent can go on.
                sendExeResult(project, args, e.getMessage(), requestBody, chatId);
                sendMessageToWebView(project, CLOUD_CODEBASE_QUEST_ERROR, messageObj);
            }
        });
        // Stored so that the next search on this project can cancel it.
        CodeAgentService.getInstance(project).setCodeBaseCall(codeBasecall);
    }

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }
}
