package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.ReplyNum;
import com.huawei.snap.chat.agent.codeagent.handler.part.ToolPartHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenContext;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);
    Project project;
    private QuestionBodyData body;
    private String sessionId = "";
    private String messageId = "";

    //服务器请求相关
    public String getSessionDetail(String sessionId, Integer limit, JSONObject cursorObject, JSONObject jsonObjectMessage) {
        try {
            String response;
            if (limit != null) {
                log.info("getSessionDetail with limit from server start! sessionId: {}", sessionId);
                Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() +
                        String.format("/cag/session/%s/message", sessionId) + "?limit=" + limit, new HashMap<>(), null);
                response = withResponse.body().string();
                log.info("getSessionDetail with limit from server end ! sessionId: {} respCode: {}", sessionId, withResponse.code());
                // In this branch only the next cursor is stored, keyed by sessionId in the
                // caller's cursorObject, and jsonObjectMessage is left untouched. A missing header
                // stores null.
                cursorObject.put(sessionId, withResponse.header("x-next-cursor"));
            } else {
                // 从 jsonObjectMessage 中获取 pageInfo
                JSONObject pageInfo = jsonObjectMessage.getJSONObject("pageInfo");
                pageInfo = pageInfo == null ? new JSONObject() : pageInfo;

                // 提取 pageInfo 中的各个参数
                String messageId = pageInfo.getString("messageId");
                Integer limitInt = pageInfo.getInteger("limit");
                String beforeCursor = pageInfo.getString("beforeCursor");
                String afterCursor = pageInfo.getString("afterCursor");

                String urlParm = "";
                // 构建请求URL的查询参数
                if (StringUtils.isNotBlank(messageId)) {
                    urlParm += "&messageId=" + messageId;
                }
                if (limitInt != null) {
                    urlParm += "&limit=" + limitInt;
                }
                if (StringUtils.isNotBlank(beforeCursor)) {
                    urlParm += "&before=" + beforeCursor;
                }
                if (StringUtils.isNotBlank(afterCursor)) {
                    urlParm += "&after=" + afterCursor;
                }
                if (StringUtils.isNotBlank(urlParm)) {
                    // Every parameter was appended with a leading '&', so the first '&' is dropped
                    // and '?' is put in its place. With no parameters the URL gets no query string
                    // at all.
                    urlParm = "?" + urlParm.substring(1);
                }

                log.info("getSessionDetail from server start! sessionId: {}", sessionId);
                Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() +
                        String.format("/cag/session/%s/message", sessionId) + urlParm, new HashMap<>(), null);
                log.info("getSessionDetail from server end ! sessionId: {} respCode: {}", sessionId, withResponse.code());
                response = withResponse.body().string();

                String xNextCursor = withResponse.header("x-next-cursor");
                String xBeforeCursor = withResponse.header("X-Before-Cursor");
                String xAfterCursor = withResponse.header("X-After-Cursor");
                String tokenUsage = withResponse.header("X-Token-Usage");
                AgentAllTokenInfoVO agentAllTokenInfoVO = new AgentAllTokenInfoVO();

                // File diffs are collected from the raw body here, before any token or page fields
                // are added to jsonObjectMessage. This step runs only in the pageInfo branch, so a
                // request with an explicit limit does not collect diffs.
                new ToolPartHandler().collectAndSendFileDiffFromResponse(response, this, sessionId);

                // The token context comes from the last message whose info.role is "assistant". If
                // there is none, or the body is not an array, the value is null.
                agentAllTokenInfoVO.setTokenContext(getLastTokenContext(response));

                // 在 jsonObjectMessage 中添加 pageInfoResp 字段
                JSONObject pageInfoResp = new JSONObject();
                // 将 pageInfo 中的参数设置到 pageInfoResp 中
                Boolean isInitial = pageInfo.getBoolean("isInitial");
                Boolean isLoadLatest = pageInfo.getBoolean("isLoadLatest");
                Boolean isFromEnter = pageInfo.getBoolean("isFromEnter");
                Boolean isFromQuestion = pageInfo.getBoolean("isFromQuestion");
                if (isInitial != null) {
                    pageInfoResp.put("isInitial", isInitial);
                }
                if (isLoadLatest != null) {
                    pageInfoResp.put("isLoadLatest", isLoadLatest);
                }
                if (isFromEnter != null) {
                    pageInfoResp.put("isFromEnter", isFromEnter);
                }
                if (isFromQuestion != null) {
                    pageInfoResp.put("isFromQuestion", isFromQuestion);
                }
                // x-next-cursor continues in the direction of the request. If the request paged
                // forward with afterCursor, the value becomes the new afterCursor, otherwise it
                // becomes beforeCursor.
                if (StringUtils.isNotBlank(xNextCursor)) {
                    if (StringUtils.isNotBlank(afterCursor)) {
                        pageInfoResp.put("afterCursor", xNextCursor);
                    } else {
                        pageInfoResp.put("beforeCursor", xNextCursor);
                    }
                }
                // The explicit X-Before-Cursor and X-After-Cursor headers are written after
                // x-next-cursor, so when both are present they overwrite the value derived from
                // it.
                if (StringUtils.isNotBlank(xBeforeCursor)) {
                    pageInfoResp.put("beforeCursor", xBeforeCursor);
                }
                if (StringUtils.isNotBlank(xAfterCursor)) {
                    pageInfoResp.put("afterCursor", xAfterCursor);
                }
                jsonObjectMessage.put("pageInfoResp", pageInfoResp);

                // 添加 tokenUsage 到 jsonObjectMessage
                if (StringUtils.isNotBlank(tokenUsage)) {
                    jsonObjectMessage.put("tokenUsage", tokenUsage);
                }
                jsonObjectMessage.put("sessionId", sessionId);
                jsonObjectMessage.put("agentAllTokenInfoVO", agentAllTokenInfoVO);
            }
            // The server can reply with the plain body "Unauthorized". It is mapped to "" so
            // callers get the same result as for any other failure.
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return "";
            }
            return response;
        } catch (Exception e) {
            log.error("getSessionDetail error : ", e.getMessage(), e);
        }
        return "";
    }

    /**
     * Each element is scanned and lastIndex ends on the last assistant entry, not the first.
     * Entries with no info or with another role are skipped.
     */
    private TokenContext getLastTokenContext(String response) {
        JSONArray responseArr = JSONArray.parseArray(response);
        if (responseArr == null || responseArr.isEmpty()) {
            return null;
        }
        int lastIndex = -1;
        for (int i = 0; i < responseArr.size(); i++) {
            JSONObject jsonObj = responseArr.getJSONObject(i);
            if (jsonObj != null) {
                JSONObject info = jsonObj.getJSONObject("info");
                if (info != null) {
                     String role = info.getString("role");
                     if ("assistant".equals(role)) {
                         lastIndex = i;
                     }
                }
            }
        }
        if (lastIndex == -1) {
            return null;
        }
        JSONObject jsonObj = responseArr.getJSONObject(lastIndex);
        JSONObject info = jsonObj.getJSONObject("info");
        // A null tokens object still gives a TokenContext, but with no fields set (see
        // getTokenContext).
        JSONObject tokens = info.getJSONObject("tokens");
        return getTokenContext(tokens);
    }

    /**
     * Never returns null. When the input or its "context" is missing, an empty TokenContext is
     * returned. getIntValue reads a missing key as 0.
     */
    private TokenContext getTokenContext(JSONObject tokenObject) {
        TokenContext tokenContext = new TokenContext();
        if (tokenObject == null) {
            log.error("getTokenContext: tokenObject is null");
            return tokenContext;
        }
        JSONObject context = tokenObject.getJSONObject("context");
        log.debug("kernel return context: {}", context);
        if (context != null) {
            tokenContext.setSystemPrompts(context.getIntValue("system_prompts"));
            tokenContext.setTools(context.getIntValue("tools"));
            tokenContext.setMessages(context.getIntValue("messages"));
            tokenContext.setMcp(context.getIntValue("mcp"));
            tokenContext.setSkills(context.getIntValue("skills"));
        }
        return tokenContext;
    }

    /**
     * 计算缓存命中率
     */
    public int calcCacheHitRatio(TokenDetail sessionTokenDetail) {
        if (sessionTokenDetail == null) {
            return 0;
        }
        int denominator = sessionTokenDetail.getInput();
        if (denominator == 0) {
            return 0;
        }
        return sessionTokenDetail.getCacheRead() * 100 / denominator;
    }

    /**
     * Always returns a non-null object. A blank id, a non-200 status, a missing metadata or
     * extraInfo field, or any exception all yield an empty object.
     */
    public JSONObject getExtraInfoObj(String sessionId) {
        JSONObject extraInfoObj = new JSONObject();
        try {
            log.info("Starting to get token usage information for session: {}", sessionId);
            if (StringUtils.isBlank(sessionId)) {
                return extraInfoObj;
            }

            Map<String, String> header = OkHttpUtil.getHeaders(project);
            String url = getKernelServerAddress() +
                    String.format("/cag/session/%s", sessionId);
            log.debug("getTokenUsageObjInfo request URL: {}", url);
            Response withResponse = OkHttpUtil.getWithResponse(url, header, null);
            String response = withResponse.body().string();
            int statusCode = withResponse.code();
            if (statusCode != 200) {
                log.error("getTokenUsageObjInfo get response error, status code : {}", statusCode);
                return extraInfoObj;
            }
            log.debug("getExtraInfoObj response, session ID: {}, response: {}", sessionId, response);
            // A body that parses to null makes getJSONObject throw. That exception is caught below
            // and the empty object is returned.
            JSONObject res = JSONObject.parseObject(response);
            JSONObject metadataObj = res.getJSONObject("metadata");
            if (metadataObj == null) {
                log.info("Metadata field not found in response, session ID: {}", sessionId);
                return extraInfoObj;
            }
            JSONObject kernelExtraInfo = metadataObj.getJSONObject("extraInfo");
            if (kernelExtraInfo == null) {
                log.info("ExtraInfo field not found in metadata, session ID: {}", sessionId);
                return extraInfoObj;
            }
            extraInfoObj = kernelExtraInfo;
        } catch (Exception e) {
            log.error("getExtraInfoObj error : {}", e.getMessage(), e);
        }
        return extraInfoObj;
    }

    /**
     * The message is sent as a serialized string under "extraInfo", not as a nested object. The
     * result is only logged through the callback, so callers cannot see whether the patch
     * succeeded.
     */
    public void updateSessionExtraInfo(JSONObject jsonObjectMessage, String sessionId) {
        log.info("Starting to update session extra information, session ID: {}", sessionId);
        try {
            if (jsonObjectMessage == null) {
                return;
            }

            Map<String, String> header = OkHttpUtil.getHeaders(null);
            Map<String, Object> body = new HashMap<>();
            body.put("extraInfo", jsonObjectMessage.toJSONString());

            String url = getKernelServerAddress() +
                    String.format("/cag/session/%s", sessionId);
            log.debug("Request URL construction completed: {}", url);

            OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),
                    (responseBody, code, message) -> {
                        // Only 2xx codes count as success: at least SUCCESS and below
                        // MULTIPLE_CHOICES.
                        if ((code >= HttpStatusCode.SUCCESS.getCode()) && (code < HttpStatusCode.MULTIPLE_CHOICES.getCode())) {
                            log.info("updateSessionExtraInfo request to Server success: code={}, message={}", code, message);
                        } else {
                            log.error("error when updateSessionExtraInfo request to Server: code={}, message={}, " +
                                    "responseBody={}", code, message, responseBody.string());
                        }
                    });
        } catch (Exception e) {
            log.error("Update Session ExtraInfo Error : {}", e.getMessage(), e);
        }
    }

    public void saveSessionInfoToKernel(String chatId, JSONObject requestBody) {
        // Nothing is sent to the server for a project that is not trusted. The search, permission
        // and sub-session methods below follow the same rule.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            // The id is normalized to carry the "ses_" prefix, but the request below does not use
            // sessionId.
            String sessionId = chatId;
            if (StringUtils.isNotEmpty(chatId) && !chatId.startsWith("ses_")) {
                sessionId = "ses_" + chatId;
            }
            String response = OkHttpUtil.post(getKernelServerAddress() +
                    "/cag/session/save?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(requestBody), false);
            // Even on "Unauthorized" the response is still forwarded to the chat view as the
            // save-history result.
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.SAVE_HISTORY_RESPONSE.getType());
            jsonObject.put("value", response);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } catch (Exception e) {

            log.error("saveSessionInfoToKernel error : {}", e.getMessage(), e);
        }
    }

    /**
     * Returns the raw OkHttp Response, so the caller owns the body and must read or close it.
     * Returns null when the project is untrusted or on any error.
     */
    public Response searchHistorySession(JSONObject keywordJson) {
        if (!TrustedProjects.isTrusted(project)) {
            return null;
        }
        try {
            String keyWord = keywordJson.getString("keyWord");
            // Only the keyword is URL-encoded. The project path and the optional date, before and
            // type values are appended as they are.
            String searchKeyWord = URLEncoder.encode(keyWord, StandardCharsets.UTF_8);
            String tempUrl = getKernelServerAddress() + "/cag/session/keywordsearch" + "?roots=true&directory=" +
                    project.getBasePath() + "&search=" + searchKeyWord + "&limit=20";
            String dataFrom = keywordJson.getString("date_from");
            String dateTo = keywordJson.getString("date_to");
            String before = keywordJson.getString("before");
            String sourceType = keywordJson.getString("sourceType");
            if (StringUtils.isNotEmpty(dataFrom)) {
                tempUrl = tempUrl + "&date_from=" + dataFrom;
            }
            if (StringUtils.isNotEmpty(dateTo)) {
                tempUrl = tempUrl + "&date_to=" + dateTo;
            }
            if (StringUtils.isNotEmpty(before)) {
                tempUrl = tempUrl + "&before=" + before;
            }
            if (StringUtils.isNotEmpty(sourceType)) {
                tempUrl = tempUrl + "&type=" + sourceType;
            }
            Response response = OkHttpUtil.getWithResponse(tempUrl, new HashMap<>(), null);
            return response;
        } catch (Exception e) {

            log.error("searchHistorySession error : ", e);
        }
        return null;
    }

    public JSONArray getPermission() {
        if (!TrustedProjects.isTrusted(project)) {
            return new JSONArray();
        }
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() + "/permission?directory=" +
                    project.getBasePath(), new HashMap<>(), null);
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
                return new JSONArray();
            }
            return JSON.parseArray(result);
        } catch (Exception e) {

            log.error("addSessionDiff error : {}", e.getMessage(), e);
        }
        return new JSONArray();
    }

    public JSONArray getSubSessions(String sessionId) {
        if (!TrustedProjects.isTrusted(project)) {
            return new JSONArray();
        }
        try {
            String response = OkHttpUtil.get(getKernelServerAddress() +
                            String.format("/cag/session/%s/children?directory=", sessionId) +
                            project.getBasePath(),
                    new HashMap<>(), null);
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return new JSONArray();
            }
            return JSON.parseArray(response);
        } catch (Exception e) {

            log.error("getSubSessions error : ", e);
        }
        return new JSONArray();
    }

    public void saveSessionFiles(String sessionId, JSONObject requestBody) {
        try {
            String result = OkHttpUtil.post(getKernelServerAddress() +
                            String.format("/cag/session/%s/file/diff", sessionId),
                    new HashMap<>(), OkHttpUtil.getRequestBody(requestBody));
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
            }
        } catch (Exception e) {

            log.error("saveSessionFiles error : ", e);
        }
    }

    public void batchSaveFileDiffs(JSONArray diffs) {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("diffs", diffs);
            String result = OkHttpUtil.post(getKernelServerAddress()
                            + "/cag/session/file-diffs/batch",
                    new HashMap<>(), OkHttpUtil.getRequestBody(requestBody));
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
            }
        } catch (Exception e) {

            log.error("batchCreateFileDiff error : ", e);
        }
    }

    //获取会话的文件修改记录
    public JSONArray getFileDiffsBySession(String sessionId) {
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() +
                            String.format("/cag/session/file-diffs/session/%s", sessionId),
                    new HashMap<>(), null);
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
                return new JSONArray();
            }
            JSONObject resultObj = JSON.parseObject(result);
            if (resultObj != null && resultObj.containsKey("diffs")) {
                return resultObj.getJSONArray("diffs");
            }
            return new JSONArray();
        } catch (Exception e) {

            log.error("getFileDiffs error : ", e);
        }
        return new JSONArray();
    }

    public JSONArray getSessionFiles(String sessionId) {
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() +
                            String.format("/cag/session/%s/file/diff", sessionId),
                    new HashMap<>(), null);
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
                return new JSONArray();
            }
            // The endpoint may answer with either a bare array or an object holding "diffs", so
            // both shapes are accepted. If neither matches, an empty array is returned.
            try {
                return JSON.parseArray(result);
            } catch (JSONException e) {
                log.warn("[getSessionFiles] result is not array, try parse as object, sessionId: {}", sessionId);
                JSONObject resultObj = JSON.parseObject(result);
                if (resultObj != null && resultObj.containsKey("diffs")) {
                    return resultObj.getJSONArray("diffs");
                }
                log.error("getSessionFiles top exception, sessionId={}, result={}", sessionId, result, e);
            }
        } catch (Exception e) {

            log.error("getSessionFiles error : ", e);
        }
        return new JSONArray();
    }

    /**
     * Runs on a pooled thread, so the caller returns before the server is updated. It rewrites the
     * stored list without the entries whose tempOriginalPath equals any tempFilePath given in
     * updateJsonArray.
     */
    public void updateSessionFiles(String sessionId, JSONArray updateJsonArray) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONArray sessionFiles = getSessionFiles(sessionId);
                log.info("updateSessionFiles getSessionFiles {} {}", sessionId, sessionFiles.size());
                // If the server has no files for the session, nothing is written, so an empty list
                // is never saved over it.
                if (sessionFiles.isEmpty()) {
                    return;
                }
                JSONArray filteredArray = new JSONArray();
                Set<String> deleteFilePaths = new HashSet<>();
                for (int i = 0; i < updateJsonArray.size(); i++) {
                    JSONObject updateFile = updateJsonArray.getJSONObject(i);
                    deleteFilePaths.add(updateFile.getString("tempFilePath"));
                }
                log.info("updateSessionFiles deleteFilePaths: ", JSON.toJSONString(deleteFilePaths));
                for (int i = 0; i < sessionFiles.size(); i++) {
                    JSONObject sessionFile = sessionFiles.getJSONObject(i);
                    String sessionFilePath = sessionFile.getString("tempOriginalPath");
                    if (!deleteFilePaths.contains(sessionFilePath)) {
                        filteredArray.add(sessionFile);
                    }
                }
                log.info("updateSessionFiles deleteFilePaths: ", JSON.toJSONString(filteredArray));
                JSONObject updateFileObject = new JSONObject();
                updateFileObject.put("diffs", filteredArray);
                this.saveSessionFiles(sessionId, updateFileObject);
            } catch (Exception e) {

                log.error("updateSessionFiles error : ", e);
            }
        });
    }

    /**
     * Replaces the stored diffs with updateJsonArray as given, but only when the session already
     * has files. This also runs asynchronously.
     */
    public void clearSessionFiles(String sessionId, JSONArray updateJsonArray) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                JSONArray sessionFiles = getSessionFiles(sessionId);
                log.info("clearSessionFiles getSessionFiles {} {}", sessionId, sessionFiles.size());
                if (sessionFiles.isEmpty()) {
                    return;
                }
                JSONObject updateFileObject = new JSONObject();
                updateFileObject.put("diffs", updateJsonArray);
                this.saveSessionFiles(sessionId, updateFileObject);
            } catch (Exception e) {

                log.error("clearSessionFiles error : ", e);
            }
        });
    }

    /**
     * Returns true when the line can be handled now. A line that is neither full JSON nor SSE is
     * appended to incompleteLine, and its "data:" prefix is stripped. The buffer is cleared once
     * the joined text parses as a JSON object. Returns false while the text is still partial.
     */
    private boolean processIncompleteLineRefactored(String line, ChatInStreamParameters chatInStreamParameters) {
        // 检查JSON完整性并处理SSE格式
        if (FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
            return true;
        } else if (FastJsonUtil.isValidSseMessageFormat(line)) {
            // The reassigned line is local, so the stripped SSE payload is not passed back to the
            // caller.
            line = line.replaceFirst("^data:", "");
        } else {
            // 处理不完整的JSON
            line = chatInStreamParameters.incompleteLine + line;
            if (line.startsWith("data:")) {
                line = line.substring(5);
            }
            chatInStreamParameters.incompleteLine = line;
            if (FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                chatInStreamParameters.incompleteLine = "";
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isCaseCardTrigger(ChatMessageManager chatMessageManager) {
        try {
            JSONObject jsonObjectFromWebview = chatMessageManager.getJsonObjectFromWebview();
            if (jsonObjectFromWebview == null) {
                return false;
            }
            JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            // Counts as a case-card trigger only when there is exactly one global context entry. A
            // missing flag makes the unboxing throw, and the catch turns that into false.
            if (globalContextList == null || globalContextList.size() != 1) {
                return false;
            }
            JSONObject contextObj = globalContextList.getJSONObject(0);
            return contextObj.getBoolean("isCaseCardTrigger");
        } catch (Exception e) {
            return false;
        }
    }

    private TextDetail getPreviewTextDetail(ChatMessageManager chatMessageManager) {
        return chatMessageManager.getPreviewTextDetail();
    }

    // 对 list_files 工具调用进行预览
    private void handleToolCallPreviews(ChatInStreamParameters chatInStreamParameters, ChatMessageManager chatMessageManager) {
        if (chatInStreamParameters.lastResponse != null && chatInStreamParameters.lastResponse.getOutput() != null) {
            List<ModelOutPut> output = chatInStreamParameters.lastResponse.getOutput();
            output.forEach(item -> {
                String type = item.getType();
                String toolName = item.getName();
                // Only function_call outputs are considered, and of those only list_files gets a
                // preview.
                if (!"function_call".equalsIgnoreCase(type)) {
                    return;
                }
                if (ToolsType.LIST_FILES.getToolName().equals(toolName)) {
                    JSONObject toolParams = new JSONObject();
                    ListsFileTool.getInstance(project).preview(item, toolParams, project, chatMessageManager.getCurrentAgentId());
                }
            });
        }
    }

    /**
     * Tells whether the value is the exact name of a ReplyNum constant, case-sensitive. A null
     * value makes valueOf throw NullPointerException, which this catch does not handle.
     */
    public static boolean isReplyNumExist(String value) {
        try {
            ReplyNum.valueOf(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
