package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.exception.ChatRuntimeException;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * opencode kernel 服务，负责会话管理
 */
public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    Project project;

    private QuestionBodyData body;

    /**
     * 当前会话id
     */
    private String sessionId = "";

    /**
     * 本编辑器中维护的所有session列表
     */
    private final Set<String> knownSessionIds = ConcurrentHashMap.newKeySet();

    private String lastSessionId = "";

    /**
     * 用于SSE流输出消息汇总
     */
    private Map<String, List<ModelOutPut>> messageContentMap = new HashMap<>();

    /**
     * true means the session is outputting and false means it is waiting. The entry is removed by
     * destroyOutput.
     */
    private Map<String, Boolean> sessionStatus = new HashMap<>();

    /**
     * 用户通过 UI 发起的交互所创建的 session 集合。
     */
    private Set<String> userInitiatedSessionIds = ConcurrentHashMap.newKeySet();

    /**
     * 子session和主session的映射关系缓存
     */
    private SessionSubSessionMapping sessionSubSessionMapping = new SessionSubSessionMapping();

    /**
     * sessionId 到临时 chatId 的映射
     */
    public static final Map<String ,String> temSessionIdMap = new ConcurrentHashMap<>();


    /**
     * 构造ChatMessage并向webview发送，通知前端更新会话状态
     *
     * @param jsonRes  包含sessionID和status的会话状态SSE事件数据
     * @param status 手动指定的状态类型（优先级高于事件内的status），为空时使用事件原始状态
     * @return 事件的 properties.sessionID
     */
    private String sendUpdateSessionStatus(JSONObject jsonRes, String status) {

        ChatMessage chatMessage = new ChatMessage();
        JSONObject jsonObject = new JSONObject();
        String chatId = jsonRes.getJSONObject("properties").getString("sessionID");
        jsonObject.put("chatId", chatId);
        // An explicit status replaces the event's own status object and is wrapped as {"type":
        // status}. This keeps the same shape the webview reads from the event.
        if (StringUtils.isEmpty(status)) {
            jsonObject.put("status", jsonRes.getJSONObject("properties").get("status"));
        } else {
            JSONObject object = new JSONObject();
            object.put("type", status);
            jsonObject.put("status", object);
        }
        // 映射等待会话
        if (temSessionIdMap.containsKey(chatId)) {
            jsonObject.put("tmpChatId", temSessionIdMap.get(chatId));
        }
        chatMessage.setType(ChatMessagePostType.UPDATE_SESSION_STATUS.getType());
        chatMessage.setValue(jsonObject.toJSONString());
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
        return chatId;
    }

    /**
     * Any non-empty text counts as being in a session. Null and "" do not.
     */
    public boolean inSession(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        return true;
    }

    public void waitOutput(String sesId) {
        sessionStatus.put(sesId, false);
    }

    public void startOutput(String sesId) {
        sessionStatus.put(sesId, true);
    }

    public void destroyOutput(String sesId) {
        sessionStatus.remove(sesId);
    }

    /**
     * 判断 session 是否为用户 UI 操作发起的。
     *
     * @param sessionId      SSE 事件中的当前 sessionId
     * @param mainSessionId 该 sessionId 对应的主 session（可能为 null）
     * @return true 表示是用户 UI 操作发起的 session
     */
    public boolean isUserInitiatedSession(String sessionId, String mainSessionId) {
        // A session counts as user-initiated if either its own id or its main session's id was
        // marked. This covers sub-sessions started by the agent itself.
        if (StringUtils.isNotBlank(sessionId) && userInitiatedSessionIds.contains(sessionId)) {
            return true;
        }
        return StringUtils.isNotBlank(mainSessionId) && userInitiatedSessionIds.contains(mainSessionId);
    }

    /**
     * 标记一个 session 为用户 UI 操作发起的
     */
    public void markUserInitiatedSession(String sessionId) {
        // Blank ids are ignored, so "" and null never enter the set.
        if (StringUtils.isNotBlank(sessionId)) {
            userInitiatedSessionIds.add(sessionId);
        }
    }

    /**
     * 移除一个 session 的用户 UI 操作标记
     */
    public void unmarkUserInitiatedSession(String sessionId) {
        if (StringUtils.isNotBlank(sessionId)) {
            userInitiatedSessionIds.remove(sessionId);
        }
    }

    /**
     * 根据 SSE 事件数据构造 ChatMessage 对象。
     *
     * @param part             包含事件属性的 SSE 数据（messageID、sessionID、text 等字段）
     * @param chatMessageManager ChatMessageManager 实例，用于获取当前问题
     * @param modelOutPuts     累积的模型输出列表
     * @return 构造好的 ChatMessage 对象
     */
    @NotNull
    public ChatMessage getChatMessage(JSONObject part, ChatMessageManager chatMessageManager, List<ModelOutPut> modelOutPuts) {
        ChatMessage chatMessage = new ChatMessage();
        if (modelOutPuts.size() > 1) {
            chatMessage.setOutput(modelOutPuts.subList(1, 2));
        } else {
            chatMessage.setOutput(modelOutPuts);
        }
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(part.getString("text"));
        chatMessage.setTotalTokens(0);
        chatMessage.setAnswerId(part.getString("messageID"));
        String curSessionId = part.getString("sessionID");
        chatMessage.setSelfChatId(curSessionId);
        // A sub-session reports under its own id as selfChatId, while parentId and chatId are
        // taken from its main session. This lets the webview attach the output to the conversation
        // the user sees.
        String mainSessionId = sessionSubSessionMapping.getMainSessionId(curSessionId);
        if (StringUtils.isNotBlank(mainSessionId)) {
            curSessionId = mainSessionId;
            chatMessage.setParentId(mainSessionId);
        }

        chatMessage.setChatId(getRootMainSessionId(curSessionId));
        chatMessage.setAgentId("CodeAgent");
        // The temporary chat id is looked up by the main session id after the swap above, not by
        // the sub-session's own id.
        if(temSessionIdMap.containsKey(curSessionId)) {
            chatMessage.setTmpChatId(temSessionIdMap.get(curSessionId));
        }
        chatMessage.setModelId("Glm-4.5-air-CodeAgent");
        chatMessage.setQuestion(part.getString("text"));
        chatMessage.setContextId(body.getContextId());
        String taskId = body.getTask();
        if (taskId.equals(MenuTaskEnum.SUMMARIZE.getType())) {
            chatMessage.setHideAnswerBtn(true);
        }
        chatMessage.setMenuTask(taskId);
        chatMessage.setTaskParameters(body.getTaskParameters());
        chatMessage.setAttempt(body.getAttempt());
        chatMessage.setCompressMessage("");
        chatMessage.setModuleInfo(new HashMap<>());
        // This overwrites the question set from the part text a few lines earlier, so the value
        // from chatMessageManager is the one sent.
        chatMessage.setQuestion(chatMessageManager.getValue());
        chatMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask())
                && CollectionUtils.isNotEmpty(body.getAssertList()));
        return chatMessage;
    }

    /**
     * 判断指定 messageID 对应的消息列表是否尚未初始化输出文本
     *
     * @param messageID 消息 ID
     * @return true 表示需要初始化输出文本
     */
    private boolean needInitOutputText(String messageID) {
        List<ModelOutPut> currentList = messageContentMap.get(messageID);
        // The first call for a messageID creates its empty list and returns true. After that, the
        // result stays true until an "output_text" entry is present, compared without regard to
        // case.
        if (Objects.isNull(currentList)) {
            messageContentMap.put(messageID, new ArrayList<>());
            return true;
        }
        boolean hasNoOutputText = currentList.stream().noneMatch(output -> "output_text".equalsIgnoreCase(output.getType()));
        return hasNoOutputText;
    }

    /**
     * 构造一条输出文本类型的 ModelOutPut
     *
     * @param delta 首条增量文本内容
     * @return 构造好的 ModelOutPut 对象，可直接加入输出列表
     */
    private ModelOutPut initOutputTextList(String delta) {
        ModelOutPut modelOutPutKernel = new ModelOutPut();
        modelOutPutKernel.setType("output_text");
        modelOutPutKernel.setText(delta);
        return modelOutPutKernel;
    }

    /**
     * 根据 SSE 增量事件属性构造 ChatMessage 对象。
     *
     * @param properties       包含事件属性的 SSE 数据（delta、messageID、sessionID 等字段）
     * @param chatMessageManager ChatMessageManager 实例，用于获取当前模型和问题配置
     * @param modelOutPuts     累积的模型输出列表
     * @return 构造好的 ChatMessage 对象
     */
    public ChatMessage getChatMessageByProperties(JSONObject properties, ChatMessageManager chatMessageManager, List<ModelOutPut> modelOutPuts) {
        ChatMessage chatMessage = new ChatMessage();
        // This uses the same rule as getChatMessage: with more than one output, only the element
        // at index 1 is sent.
        if (modelOutPuts.size() > 1) {
            chatMessage.setOutput(modelOutPuts.subList(1, 2));
        } else {
            chatMessage.setOutput(modelOutPuts);
        }
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(properties.getString("delta"));
        chatMessage.setTotalTokens(0);
        chatMessage.setAnswerId(properties.getString("messageID"));
        String curSessionId = properties.getString("sessionID");
        chatMessage.setSelfChatId(curSessionId);
        String mainSessionId = sessionSubSessionMapping.getMainSessionId(curSessionId);
        if (StringUtils.isNotBlank(mainSessionId)) {
            curSessionId = mainSessionId;
            chatMessage.setParentId(mainSessionId);
        }
        chatMessage.setChatId(getRootMainSessionId(curSessionId));
        chatMessage.setAgentId("CodeAgent");
        chatMessage.setAnswerId(properties.getString("messageID"));
        if (temSessionIdMap.containsKey(curSessionId)) {
            chatMessage.setTmpChatId(temSessionIdMap.get(curSessionId));
        }
        chatMessage.setAgentId("CodeAgent");
        String modelId = chatMessageManager.getMyModelId();
        chatMessage.setModelId(modelId);
        chatMessage.setQuestion(chatMessageManager.getQuestion());
        chatMessage.setContextId(body.getContextId());
        String taskId = body.getTask();
        if (taskId.equals(MenuTaskEnum.SUMMARIZE.getType())) {
            chatMessage.setHideAnswerBtn(true);
        }
        chatMessage.setMenuTask(taskId);
        chatMessage.setTaskParameters(body.getTaskParameters());
        chatMessage.setAttempt(body.getAttempt());
        chatMessage.setCompressMessage("");
        chatMessage.setModuleInfo(new HashMap<>());
        chatMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask())
                && CollectionUtils.isNotEmpty(body.getAssertList()));

        return chatMessage;
    }

    /**
     * 异步创建新的 session
     */
    public void createSession() {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String response = OkHttpUtil.post(getKernelServerAddress() + "/cag/session?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(new HashMap<>()));
                // The kernel reports an authentication failure as the literal body "Unauthorized"
                // rather than as JSON. This string has to be checked before parsing.
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                log.info("create session resp:{}", response);
                JSONObject responseObj = JSON.parseObject(response);
                // The fields are written from the pooled thread when the request completes, not
                // from the caller's thread.
                this.sessionId = responseObj.getString("id");
                this.lastSessionId = this.sessionId;
                knownSessionIds.add(this.sessionId);
            } catch (Exception e) {
                log.error("createSession error : ", e);
            }
        });
    }

    /**
     * 创建新的 session 并映射临时会话
     *
     * @param tempChatId 临时 chatId
     * @return sessionId
     */
    public String createSessionWithTempId(String tempChatId) {
        if (!TrustedProjects.isTrusted(project)) {
            // A fixed marker string stands in for a session id when the project is not trusted.
            return "untrusted_project";
        }
        try {
            String response = OkHttpUtil.post(getKernelServerAddress() + "/cag/session?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(new HashMap<>()));
            log.info("createSessionWithTempId response :{}", response);
            JSONObject responseObj = JSON.parseObject(response);
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            // This throws for the three handled kernel errors before sessionId is assigned. The
            // catch below then returns "" and leaves the previous session id in place. The error
            // message is sent under that previous id.
            checkAndHandleKernelError(responseObj, project, chatMessageManager, true, getSessionId());
            this.sessionId = responseObj.getString("id");
            temSessionIdMap.put(sessionId, tempChatId);
            knownSessionIds.add(this.sessionId);
            return responseObj.getString("id");
        } catch (Exception e) {
            log.error("createSession error msg:{}", e.getMessage(), e);
            return "";
        }
    }

    /**
     * 校验 kernel 响应是否为 ConfigInvalidError、ConfigJsonError 或 UnknownError，若是则记录日志并触发 UI 提示，
     * 再抛出 ChatRuntimeException；其他错误不进行处理
     *
     * @param respObj          kernel 响应 JSON
     * @param proj              当前 Project
     * @param chatMessageManager ChatMessageManager 实例，用于 UI 提示
     * @param sendToWebview     是否向 webview 发送错误提示
     * @param sessionId         错误提示所属的会话 ID
     */
    public static void checkAndHandleKernelError(JSONObject respObj, Project proj, ChatMessageManager chatMessageManager, boolean sendToWebview, String sessionId) throws ChatRuntimeException {
        // A null response is treated as no error. Names other than the three below pass through
        // without any UI message or exception.
        if (respObj == null) {
            return;
        }
        String name = respObj.getString("name");
        if ("ConfigInvalidError".equals(name)) {
            String errInfo = formatConfigInvalidError(respObj);
            JSONObject errMsgObj = new JSONObject();
            errMsgObj.put("name", "ConfigInvalidError");
            JSONObject dataObj = new JSONObject();
            dataObj.put("message", I18nBundle.message("kernel.config.error"));
            dataObj.put("detail", errInfo);
            errMsgObj.put("data", dataObj);
            log.error("ConfigInvalidError detected: {}", errInfo);
            // The UI message is sent only when asked for and when a manager is present. The
            // exception is thrown in either case.
            if (sendToWebview && chatMessageManager != null) {
                sendAbnormalityMessage(proj, chatMessageManager, sessionId, errMsgObj.toJSONString());
            }
            throw new ChatRuntimeException("Kernel config error: " + errInfo);
        } else if ("ConfigJsonError".equals(name)) {
            JSONObject dataObj = respObj.getJSONObject("data");
            String errMsg = dataObj != null ? dataObj.getString("message") : "Unknown error occurred";
            String path = dataObj != null ? dataObj.getString("path") : "";
            JSONObject errMsgObj = new JSONObject();
            errMsgObj.put("name", name);
            JSONObject errDataObj = new JSONObject();
            errMsgObj.put("data", errDataObj);
            errDataObj.put("message", I18nBundle.message("kernel.config.error"));
            String shortErrMsg = "Invalid JSON in " + path + "\n"
                    + errMsg.substring(errMsg.contains("--- Errors ---") ? errMsg.indexOf("--- Errors ---"): 0);
            errDataObj.put("detail", shortErrMsg);
            log.error("ConfigJsonError detected: {}", shortErrMsg);
            if (sendToWebview && chatMessageManager != null) {
                sendAbnormalityMessage(proj, chatMessageManager, sessionId, errMsgObj.toJSONString());
            }
            throw new ChatRuntimeException("Kernel error: " + shortErrMsg);
        } else if ("UnknownError".equals(name)) {
            JSONObject dataObj = respObj.getJSONObject("data");
            String errMsg = dataObj != null ? dataObj.getString("message") : "Unknown error occurred";
            // Only the first line is shown. "boom\n at stack" becomes "boom".
            String shortErrMsg = errMsg.split("\n")[0];
            JSONObject errMsgObj = new JSONObject();
            errMsgObj.put("name", "UnknownError");
            JSONObject errDataObj = new JSONObject();
            errDataObj.put("message", shortErrMsg);
            errMsgObj.put("data", errDataObj);
            log.error("UnknownError detected: {}", shortErrMsg);
            if (sendToWebview && chatMessageManager != null) {
                sendAbnormalityMessage(proj, chatMessageManager, sessionId, errMsgObj.toJSONString());
            }
            throw new ChatRuntimeException("Kernel error: " + shortErrMsg);
        }
    }

    /**
     * 将包含 ConfigInvalidError 的 Map 格式化为清晰的配置错误描述字符串。
     *
     * @param input 包含 name 和 data 字段的 Map
     * @return 格式化后的错误描述字符串，若输入无效或非 ConfigInvalidError 则返回 null
     */
    public static String formatConfigInvalidError(Map<String, Object> input) {
        // fastjson's JSONObject is a Map, so a kernel response can be passed in directly. A field
        // of an unexpected type makes the casts below throw ClassCastException.
        if (input == null) return null;

        String name = (String) input.get("name");
        if (!"ConfigInvalidError".equals(name)) return null;

        Map<String, Object> data = (Map<String, Object>) input.get("data");
        if (data == null) return "Configuration is invalid";

        StringBuilder sb = new StringBuilder("Configuration is invalid");

        String path = (String) data.get("path");
        // A path equal to "config" is left out of the text. Backslashes are doubled, so
        // C:\a\b.json is shown as C:\\a\\b.json.
        if (path != null && !"config".equals(path)) {
            sb.append(" at ").append(path.replace("\\", "\\\\"));
        }

        String message = (String) data.get("message");
        if (message != null && !message.isEmpty()) {
            sb.append(": ").append(message);
        }

        List<Map<String, Object>> issues = (List<Map<String, Object>>) data.get("issues");
        if (issues != null) {
            for (Map<String, Object> issue : issues) {
                // Each issue starts on its own line with one leading space. Its path segments are
                // joined with dots, so ["agent","model"] gives " msg agent.model".
                sb.append("\n ");
                String issueMessage = (String) issue.get("message");
                if (issueMessage != null) {
                    sb.append(issueMessage);
                }
                List<String> issuePath = (List<String>) issue.get("path");
                if (issuePath != null && !issuePath.isEmpty()) {
                    sb.append(" ").append(String.join(".", issuePath));
                }
            }
        }

        return sb.toString();
    }

    /**
     * 若 sessionId 为空则异步创建新 session，并标记当前 session 开始输出
     *
     * @return 当前 sessionId
     */
    public String getOrCreateSession() {
        log.info("getOrCreateSession sessionId:{}", sessionId);
        if (StringUtils.isEmpty(sessionId)) {
            createSession();
        }
        startOutput(sessionId);
        return sessionId;
    }

    /**
     * 重置当前 sessionId，刷新 idle 会话的 spec 状态，并清空用户发起的 session 标记
     */
    public void clearSession() {
        // The current id and the stored "lastestChatId" are reset before the kernel is queried. A
        // later failure therefore still leaves no current session.
        this.sessionId = "";
        ProjectExpertState.getInstance(project).setValue("lastestChatId", "");
        // 遍历会话列表，对 idle 状态的会话刷新 spec 状态
        long start = System.currentTimeMillis();
        JSONArray sessions = new JSONArray();
        Response response = getInstance(project).getSession(new JSONObject());
        // If the response or its body is null, sessions stays an empty array and the loop below
        // does nothing.
        if (Objects.nonNull(response) && Objects.nonNull(response.body())) {
            String responseStr;
            try {
                responseStr = response.body().string();
            } catch (IOException e) {
                log.error("clearSession getSessionList error! msg: {}",e.getMessage());
                // An unreadable body returns early, so the user-initiated marks are kept in that
                // case.
                return;
            }
            sessions = JSON.parseArray(responseStr);
            log.debug("getSessionList sessions: {}", responseStr);
        }
        log.info("getSessionList costTime: {}", (System.currentTimeMillis() - start));
        List<JSONObject> result = ChatMessageManager.filterNoSubAgent(sessions);
        for (JSONObject sessionDetail : result) {
            // Failures are caught per session, so one malformed entry does not stop the spec state
            // refresh for the rest.
            try {
                if (Objects.nonNull(sessionDetail)) {
                    JSONObject status = sessionDetail.getJSONObject("status");
                    String sessionId = sessionDetail.getString("id");
                    // Only sessions whose status type is exactly "idle" get their spec state
                    // refreshed. A missing status counts as not idle.
                    if (status != null && "idle".equals(status.getString("type"))) {
                        log.info("refreshSpecState id: {}", sessionId);
                        refreshSpecState(sessionId);
                    } else {
                        log.info("session not idle, sessionId: {}", sessionId);
                    }
                }
            } catch (Exception e) {
                log.error("clearSession check session status error, sessionDetail: {}", sessionDetail, e);
            }
        }
        userInitiatedSessionIds.clear();
    }

    /**
     * 中断当前 session
     */
    public void abortSession() {
        abortSession(sessionId);
    }

    /**
     * 中断指定 session
     *
     * @param sessionId 需要中断的会话 ID
     */
    public void abortSession(String sessionId) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            abortSessionSync(sessionId);
        });
    }

    /**
     * 同步中断指定 session
     *
     * @param sessionId 需要中断的会话 ID
     */
    public void abortSessionSync(String sessionId) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            // Done is set and the output state is dropped even when sessionId is empty. Only the
            // kernel request is skipped in that case.
            ChatMessageManager.getInstance(project).setDone(true);
            destroyOutput(sessionId);
            long start = System.currentTimeMillis();
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            // The abort request sends the project path in a header, while the other session calls
            // pass it as the directory query parameter.
            header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
            if (StringUtils.isNotEmpty(sessionId)) {
                log.info("abortSession start, header = {}", header);
                String response = OkHttpUtil.post(
                        getKernelServerAddress() + String.format("/cag/session/%s/abort", sessionId),
                        header,
                        OkHttpUtil.getRequestBody(new HashMap<>())
                );
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
            }
            log.info("abortSession end, cost {}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            log.error("abortSession error : {}", e.getMessage(), e);
        }

    }

    /**
     * 删除指定 session
     * <p>
     * 调用 kernel 删除 session，然后刷新该 session 的 spec 状态。
     *
     * @param sessionId 需要删除的会话 ID
     * @param project     当前 Project
     */
    public void deleteSession(String sessionId, Project project) {
        try {
            // Local tracking is removed before the kernel call, so the session is forgotten here
            // even if the request fails or throws.
            destroyOutput(sessionId);
            knownSessionIds.remove(sessionId);
            long start = System.currentTimeMillis();
            if (StringUtils.isNotEmpty(sessionId)) {
                log.info("deleteSession start");
                String response = OkHttpUtil.delete(
                        getKernelServerAddress() + String.format("/cag/session/%s?directory=", sessionId) + project.getBasePath(),
                        new HashMap<>(),
                        OkHttpUtil.getRequestBody(new HashMap<>())
                );
                // An unauthorized reply returns before refreshSpecState, so the spec state is
                // refreshed only after a call that is not rejected this way, or when sessionId is
                // empty.
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
            }
            refreshSpecState(sessionId);
            log.info("deleteSession end, cost {}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            log.error("deleteSession error : {}", e.getMessage(), e);
        }

    }

    /**
     * 更新 session 标题
     *
     * @param sessionId 会话 ID
     * @param title       新的 session 标题
     */
    public void updateSession(String sessionId, String title) {
        try {
            long start = System.currentTimeMillis();
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("title", title);
            log.info("updateSession start");
            String response = OkHttpUtil.patch(
                    getKernelServerAddress() + String.format("/cag/session/%s", sessionId),
                    new HashMap<>(),
                    OkHttpUtil.getRequestBody(requestBody)
            );
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("updateSession end, cost {}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            log.error("updateSession error : {}", e.getMessage(), e);
        }
    }

    /**
     * 获取指定 session 的详细信息
     *
     * @param sessionId 会话 ID
     * @return 会话详情 JSON 字符串
     */
    public String getSessionById(String sessionId) {
        try {
            long start = System.currentTimeMillis();
            log.info("getSessionById start sessionId: {}", sessionId);
            String response = OkHttpUtil.get(
                    getKernelServerAddress() + String.format("/cag/session/%s", sessionId),
                    new HashMap<>(),
                    null
            );
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                // An empty string means unauthorized or failed. Any other kernel reply is returned
                // unparsed.
                return "";
            }
            log.info("getSessionById end, sessionId: {} cost {}", sessionId, (System.currentTimeMillis() - start));
            return response;
        } catch (Exception e) {
            log.error("getSessionById error : {}", e.getMessage(), e);
            return "";
        }

    }

    /**
     * 分页拉取会话列表
     *
     * @param jsonObjectMessage 请求参数 JSON 对象，包含分页参数（pageIndex、date_from、date_to、before、sourceType）
     * @return kernel 的原始响应，获取失败时返回 null
     */
    public Response getSession(JSONObject jsonObjectMessage) {
        if (!TrustedProjects.isTrusted(project)) {
            return null;
        }
        try {
            Integer pageIndex = jsonObjectMessage.getInteger("pageIndex");
            if (pageIndex == null) {
                pageIndex = 1;
            }
            // Pages are 1-based with a fixed size of 20. A missing pageIndex is treated as page 1
            // (offset 0), and page 3 gives offset 40.
            int offset = (pageIndex - 1) * 20;
            String dateFrom = jsonObjectMessage.getString("date_from");
            String dateTo = jsonObjectMessage.getString("date_to");
            String before = jsonObjectMessage.getString("before");
            String sourceType = jsonObjectMessage.getString("sourceType");
            // roots=true restricts the listing to top-level sessions. Optional filters are
            // appended only when they are non-empty.
            String url = getKernelServerAddress() + "/cag/session?directory=" + project.getBasePath() + "&roots=true&offset=" + offset + "&limit=20";
            if (StringUtils.isNotEmpty(dateFrom)) {
                url += "&date_from=" + dateFrom;
            }
            if (StringUtils.isNotEmpty(dateTo)) {
                url += "&date_to=" + dateTo;
            }
            if (StringUtils.isNotEmpty(before)) {
                url += "&before=" + before;
            }
            if (StringUtils.isNotEmpty(sourceType)) {
                url += "&type=" + sourceType;
            }
            Response response = OkHttpUtil.getWithResponse(
                    url,
                    new HashMap<>(),
                    null
            );
            return response;
        } catch (Exception e) {
            log.error("getSession error : {}", e.getMessage(), e);
            return null;
        }
    }

}
