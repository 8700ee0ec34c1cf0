package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.QueueStatusEnum;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.QueueStatusResponse;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private Project myProject;

    private Call call;

    private String myChatId = "";

    private String myAgentId = "";

    private volatile boolean done = true;

    private String currentAgentId = "";
    private TextDetail previewTextDetail;
    private ChatInStreamParameters lastChatInStreamParameters = null;
    
    private void sendChatSessionInfoMessageNew(String state, JSONObject extraInfo, JSONArray sessionInfo, QueueStatusResponse queueStatusResponse,
        JSONObject metadata) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);

        // Token usage and changed files are added only for the "end" state; other states send just
        // the common fields below.
        if ("end".equals(state)) {
            // 获取tokenUsage和上下文tokenUsage
            JSONObject tokenUsage = metadata.getJSONObject("tokenUsage");
            JSONObject agentAllTokenInfoVO = metadata.getJSONObject("agentAllTokenInfoVO");
            // The context token figures are merged into tokenUsage in place, so the object put
            // under "tokenUsage" below already holds them.
            if (agentAllTokenInfoVO != null) {
                JSONObject tokenContext = agentAllTokenInfoVO.getJSONObject("tokenContext");
                // 把tokenUsage和上下文tokenUsage都放到一起用于统一展示
                putTokenContextToExtraInfo(tokenUsage, tokenContext);
            }
            messageJsonObject.put("tokenUsage", tokenUsage);
            if (tokenUsage != null) {
                log.info("sendChatSessionInfoMessageNew: tokenUsage is {}", tokenUsage.toJSONString());
            }

            // 获取文件变更数据（仅在end状态时获取）
            String sessionId = metadata.getString("sessionId");
            if (StringUtils.isNotBlank(sessionId)) {
                JSONArray getFileDiffsBySessionData =
                    CodeAgentKernelService.getInstance(myProject).getFileDiffsBySession(sessionId);
                if (getFileDiffsBySessionData != null && !getFileDiffsBySessionData.isEmpty()) {
                    // 处理数据，按userMessageId分组
                    JSONObject changedFilesMap = new JSONObject();
                    // Entries are grouped under their user message id and keep their original
                    // order within each group; entries with no id under either key are dropped.
                    for (int i = 0; i < getFileDiffsBySessionData.size(); i++) {
                        JSONObject fileDiffData = getFileDiffsBySessionData.getJSONObject(i);
                        if (fileDiffData == null) {
                            continue;
                        }

                        // 获取userMessageId，处理下划线和驼峰命名
                        String userMessageId = fileDiffData.getString("user_message_id");
                        if (StringUtils.isBlank(userMessageId)) {
                            userMessageId = fileDiffData.getString("userMessageId");
                        }

                        if (StringUtils.isNotBlank(userMessageId)) {
                            if (changedFilesMap.containsKey(userMessageId)) {
                                // 已存在该messageId，追加到数组
                                changedFilesMap.getJSONArray(userMessageId).add(fileDiffData);
                            } else {
                                // 不存在该messageId，创建新数组
                                JSONArray arr = new JSONArray();
                                arr.add(fileDiffData);
                                changedFilesMap.put(userMessageId, arr);
                            }
                        }
                    }

                    // changedFiles is added only when at least one entry had a user message id, so
                    // the front end never receives an empty map.
                    if (!changedFilesMap.isEmpty()) {
                        extraInfo.put("changedFiles", changedFilesMap);
                    }
                }
            }
        }

        messageJsonObject.put("extraParams", extraInfo);
        // sessionInfo must not be null here; it is sent as a JSON string, not as a nested array.
        messageJsonObject.put("sessionInfo", sessionInfo.toJSONString());
        messageJsonObject.put("pageInfo", metadata.getJSONObject("pageInfoResp"));
        // Queue info is attached only while the request is still waiting in the queue.
        if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus())) {
            messageJsonObject.put("queueInfo", getQueueInfo(queueStatusResponse, true));
        }
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void putTokenContextToExtraInfo(JSONObject tokenUsage, JSONObject tokenContext) {
        if (tokenUsage == null || tokenContext == null) {
            return;
        }
        // getIntValue gives 0 for a missing key, so every usage field is always present after the
        // merge.
        tokenUsage.put("system_prompts_usage", tokenContext.getIntValue("system_prompts_usage"));
        tokenUsage.put("tools_usage", tokenContext.getIntValue("tools_usage"));
        tokenUsage.put("messages_usage", tokenContext.getIntValue("messages_usage"));
        tokenUsage.put("mcp_usage", tokenContext.getIntValue("mcp_usage"));
        tokenUsage.put("skills_usage", tokenContext.getIntValue("skills_usage"));
    }

    @NotNull
    private static JSONObject getQueueInfo(QueueStatusResponse queueStatusResponse, boolean isWaiting) {
        JSONObject queueInfo = new JSONObject();
        queueInfo.put("queueStatus", isWaiting);
        queueInfo.put("waitNum", queueStatusResponse.getQueuePosition());
        String messsage = queueStatusResponse.getMessage();
        if (StringUtils.isNotBlank(messsage)) {
            queueInfo.put("message", queueStatusResponse.getMessage());
        }
        JSONArray buttonsArray = queueStatusResponse.getButtons();
        if (Objects.nonNull(buttonsArray)) {
            queueInfo.put("buttons", queueStatusResponse.getButtons());
        } else {
            queueInfo.put("buttons", new JSONArray());
        }

        return queueInfo;
    }

    private void sendQueueMessage(String state, QueueStatusResponse queueStatusResponse, QueueMessageInfo messageInfo,
        String data) {
        // The queue is marked waiting only when the status equals the WAITING type; every other
        // status sends queueStatus false with the same position and buttons.
        boolean isWaiting = QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus());
        JSONArray sessionInfo = new JSONArray();
        JSONObject infoParts = new JSONObject();
        // Info is filled before parts, and both write into the same object, which becomes the
        // single entry of the session info array.
        getInfoMessage(messageInfo, data, infoParts);
        getPartsMessage(messageInfo, data, infoParts);
        sessionInfo.add(infoParts);

        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);
        messageJsonObject.put("extraParams", new JSONObject());
        messageJsonObject.put("subSessionMsgs", new JSONObject());
        messageJsonObject.put("sessionInfo", sessionInfo.toJSONString());

        messageJsonObject.put("queueInfo", getQueueInfo(queueStatusResponse, isWaiting));
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private static void getPartsMessage(QueueMessageInfo messageInfo, String data, JSONObject infoParts) {
        JSONArray parts = new JSONArray();
        // The first entry of the parts array is modified in place, so the id, messageID and
        // sessionID set here also change the object held by messageInfo; an empty parts array
        // throws here.
        JSONObject part = (JSONObject)messageInfo.getPartsArray().get(0);
        part.put("id", "");
        part.put("messageID", "");
        part.put("sessionID", data);
        parts.add(part);
        JSONArray contextList = messageInfo.getContextList();
        // A context entry whose type is neither "picture" nor "expert rules" is skipped; type
        // matching ignores case.
        for (Object obj : contextList) {
            JSONObject context = (JSONObject)obj;
            if ("picture".equalsIgnoreCase(context.getString("type"))) {
                getPicMessage(data, context, parts);
            }
            if ("expert rules".equalsIgnoreCase(context.getString("type"))) {
                getRulesMessage(data, context, parts);
            }
        }
        infoParts.put("parts", parts);
    }

    private static void getRulesMessage(String data, JSONObject context, JSONArray parts) {
        JSONObject value = context.getJSONObject("value");
        JSONObject rules = new JSONObject();
        rules.put("id", "");
        rules.put("messageID", "");
        rules.put("ruleID", value.getString("title"));
        rules.put("sessionID", data);
        rules.put("source", value.getString("source"));
        rules.put("state", "init");
        rules.put("content", value.getString("content"));
        rules.put("type", "rule");
        parts.add(rules);
    }

    private static void getPicMessage(String data, JSONObject context, JSONArray parts) {
        JSONObject value = context.getJSONObject("value");
        JSONObject pic = new JSONObject();
        String title = value.getString("title");
        // If the title has no dot, indexOf returns -1 and the whole title becomes the suffix; with
        // "a.b.png" only the text after the first dot, "b.png", is used.
        int idx = title.indexOf(".");
        String title1 = title.substring(idx + 1);
        pic.put("filename", title);
        pic.put("id", "");
        pic.put("messageID", "");
        JSONObject metadata = new JSONObject();
        metadata.put("imageId", "");
        metadata.put("converted", true);
        metadata.put("absolutePath", value.getString("absolutePath"));
        pic.put("metadata", metadata);
        // The mime type is built from the file-name suffix taken above, so "photo.png" gives
        // "image/png".
        pic.put("mime", "image/" + title1);
        pic.put("sessionID", data);
        pic.put("type", "file");
        pic.put("url", value.getString("base64"));
        parts.add(pic);
    }

    private static void getInfoMessage(QueueMessageInfo messageInfo, String data, JSONObject infoParts) {
        JSONObject info = new JSONObject();
        info.put("agent", "build");
        info.put("id", "");
        JSONObject model = new JSONObject();
        model.put("providerID", "inferhub-provider");
        model.put("modelID", messageInfo.getModelId());
        info.put("model", model);
        info.put("role", "user");
        info.put("sessionID", data);
        JSONObject time = new JSONObject();
        time.put("create", System.currentTimeMillis());
        info.put("time", time);
        infoParts.put("info", info);
    }

    private boolean isExpired(String timeStamp) {
        long nowTime = Instant.now().toEpochMilli();
        // Instant.parse accepts only ISO-8601 instants such as "2024-01-01T00:00:00Z"; any other
        // format throws DateTimeParseException, which this method does not catch.
        long historyTime = Instant.parse(timeStamp).toEpochMilli();
        // Integer division truncates toward zero, so 30 days and 23 hours still counts as 30 days
        // and is not expired; a future timestamp gives a negative count and is never expired.
        int days = (int)((nowTime - historyTime) / (24 * 60 * 60 * 1000L));
        // Only strictly more than 30 whole days counts as expired, so exactly 30 days is still
        // valid.
        return days > 30;
    }

    private void refreshOpenFiles() {
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

    /**
     * 外部跳转浏览器
     *
     * @param text 跳转地址
     */
    public void jumpToBrowser(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Only the first 10 characters of the address are logged, followed by a mask.
            log.info("get jumpToBrowser: {}", text.substring(0, Math.min(text.length(), 10)) + "***");
            BrowserUtil.browse(text);
        }
    }

    /**
     * 刷新对话
     *
     * @param message 消息
     */
    public void refreshConversation(String message) {
        // The input length is updated before the conversation is cleared and the kernel session is
        // reset.
        updateInputMaxLength();
        clearConversation();
        CodeAgentKernelService.getInstance(myProject).clearSession();
    }

    public void clearConversation() {
        myChatId = "";
        // Only an unfinished non-inline stream gets a done message here; inline chat is ended by
        // its own path.
        if (!done && lastChatInStreamParameters != null && !MenuTaskEnum.IN_LINE_CHAT.getType().equals(lastChatInStreamParameters.body.getTask())) {
            doneTheMessage();
        }
        CodeAgentService.getInstance(myProject).clearCodeAgentCache();
        FeedBackService.getInstance(myProject).clearFeedBackData(myProject);
        // The HTTP call is cancelled only after the caches are cleared; the stop flag is set last.
        if (call != null) {
            call.cancel();
        }
        CodeAgentService.getInstance(myProject).setCurrentChatStopAnswer(true);
    }

    /**
     * 错误处理，inLine模式下对敏感词拦截单独提示
     *
     * @param isInline        inLine模式
     * @param notificationMsg 通知信息
     * @param errorInfo       错误信息
     */
    public void notificationErrorMessage(boolean isInline, @NotNull ChatMessage notificationMsg,
        ErrorInfoModel errorInfo) {
        // In inline mode, a sensitive-word block shows a tip inside the inline chat; any other
        // error becomes an IDE notification, while panel mode posts the message to the chat view.
        if (isInline) {
            if (Objects.equals(errorInfo.getErrorCode(), ErrorCode.SENSITIVE_WORDS_IS_BLOCKING.getCode())) {
                log.info("Sensitive words blocking, errorCode:{}, message:{}", errorInfo.getErrorCode(),
                    notificationMsg.getValue());
                ChatMessage chatMessage = new ChatMessage();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("kind", "block");
                jsonObject.put("message", notificationMsg.getValue());
                chatMessage.setType(ChatMessagePostType.SHOW_SENSITIVE_TIPS.getType());
                chatMessage.setValue(JSONObject.toJSONString(jsonObject));
                InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(chatMessage));
            } else {
                NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), notificationMsg.getValue(), null);
            }
        } else {
            sendChatMessage(JSON.toJSONString(notificationMsg), false, false);
        }
        // The request is always marked done after reporting, whichever branch ran.
        doneTheMessage(isInline, notificationMsg.getMenuTask());
    }

    /**
     * 错误处理
     *
     * @param traceId 内部跟踪标识
     * @param message 错误信息
     * @param text    提问内容
     * @param hideBtn 是否隐藏回答按钮
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text,
        boolean hideBtn) {
        notificationErrorMessage(traceId, message, text, hideBtn, MenuTaskEnum.CHAT.getType());
    }

    /**
     * 错误处理
     *
     * @param traceId  内部跟踪标识
     * @param message  错误信息
     * @param text     提问内容
     * @param hideBtn  是否隐藏回答按钮
     * @param menuTask 任务类型
     */
    public void notificationErrorMessage(@Nullable String traceId, @NotNull String message, @NotNull String text,
        boolean hideBtn, String menuTask) {
        QuestionBodyData body = new QuestionBodyData();
        body.setTask(menuTask);
        body.setAgentId(myAgentId);
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
        errorInfoModel.setErrorMsg(message);
        notificationErrorMessage(errorInfoModel, text, hideBtn, body);
    }

    /**
     * 错误处理
     *
     * @param errorInfo 错误的所有响应信息
     * @param text      请求文本
     * @param hideBtn   是否隐藏回答按钮
     * @param body      请求参数
     */
    public void notificationErrorMessage(@NotNull ErrorInfoModel errorInfo, @NotNull String text, boolean hideBtn,
        QuestionBodyData body) {
        notificationErrorMessage(errorInfo, text, hideBtn, body, false);
    }

    /**
     * 错误处理
     *
     * @param errorInfo     错误信息
     * @param text          提问内容
     * @param hideBtn       是否隐藏回答按钮
     * @param body          请求参数
     * @param queryOptimize 查询优化
     */
    public void notificationErrorMessage(@NotNull ErrorInfoModel errorInfo, @NotNull String text, boolean hideBtn,
        QuestionBodyData body, boolean queryOptimize) {
        ChatMessage notificationMsg = new ChatMessage();
        // Inline errors carry only the message text; the full response fields are built only for
        // the chat panel.
        boolean isInline = MenuTaskEnum.IN_LINE_CHAT.getType().equals(body.getTask());
        if (isInline) {
            notificationMsg.setValue(errorInfo.getErrorMsg());
        } else {
            notificationMsg.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            notificationMsg.setErrorInfo(JSONObject.parseObject(JSONObject.toJSONString(errorInfo)));
            // -1 tokens marks the response as an error rather than a real count.
            notificationMsg.setTotalTokens(-1);
            notificationMsg.setValue(errorInfo.getErrorMsg());
            notificationMsg.setQuestion(text);
            // A random int is used as the answer id, so it may be negative and is not guaranteed
            // to be unique.
            notificationMsg.setAnswerId(String.valueOf(SECURE_RANDOM.nextInt()));
            notificationMsg.setHideOpts(true);
            notificationMsg.setHideAnswerBtn(hideBtn);
            notificationMsg.setMenuTask(body.getTask());
            notificationMsg.setChatId(body.getChatId());
            notificationMsg.setAgentId(body.getAgentId());
            notificationMsg.setModelId(body.getModelId());
            notificationMsg.setOptType("isError");
            notificationMsg.setQueryOptimize(queryOptimize);
            notificationMsg.setTaskParameters(body.getTaskParameters());
            notificationMsg.setAttempt(body.getAttempt());
            // The source file path is attached only outside case-card triggers and when a preview
            // exists.
            if (!isCaseCardTrigger() && previewTextDetail != null) {
                notificationMsg.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
            }
            notificationMsg.setModuleInfo(getModuleInfo());
            // This replaces the question set above with getValue(), so the text argument is not
            // what is finally sent.
            notificationMsg.setQuestion(getValue());
            // RAG is flagged only for plain chat tasks that carry a non-empty assert list.
            notificationMsg.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask()) && CollectionUtils.isNotEmpty(body.getAssertList()));
        }
        notificationErrorMessage(isInline, notificationMsg, errorInfo);
    }

    /**
     * 清除请求之后，重置状态完成
     */
    public void doneTheMessage() {
        doneTheMessage(false, MenuTaskEnum.CHAT.getType());
    }

    public void doneTheMessage(boolean isInline,String menuTask) {
        // The done flag is volatile so other threads see the end of the request right away.
        this.done = true;
        if (isInline) {
            abortGeneration(false);
        } else {
            // The SSE client is closed before the error status is posted, so no further chunks
            // reach the view after it.
            RequestService.getInstance().closeSseClientForChat(myProject);
            ChatMessage message = new ChatMessage();
            message.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            message.setStatus("error");
            message.setMenuTask(menuTask);
            sendChatMessage(JSON.toJSONString(message), false, false);
        }
    }

    public void doneTheMessage(String answerId, String task, boolean isSuccess, String type, String sesChatId) {
        doneTheMessage(answerId, task, isSuccess, type, false, sesChatId);
    }

    /**
     * 清除请求之后，重置状态完成
     */
    public void doneTheMessage(String answerId, String task, boolean isSuccess, String type, boolean isInline, String sesChatId) {
        // Inline requests only reset the flag; panel requests also post a completion message.
        this.done = true;
        if (!isInline) {
            ResponseDoneMessage message = new ResponseDoneMessage();
            message.setType(type);
            message.setId(answerId);
            message.setMenuTask(task);
            // 根据 isSuccess 设置不同的状态
            String status = isSuccess ? "completed" : "error";
            message.setStatus(status);
            message.setChatId(getSesChatId(sesChatId));
            // The temporary id is looked up by the raw session id, before the "ses_" prefix is
            // added.
            if (CodeAgentKernelService.temSessionIdMap.containsKey(sesChatId)){
                message.setTmpChatId(CodeAgentKernelService.temSessionIdMap.get(sesChatId));
            }
            sendChatMessage(JSON.toJSONString(message), false, false);
        }
    }

    private String getSesChatId(String sesChatId) {
        // DT agents keep the id unchanged; other agents get a "ses_" prefix once, and empty or
        // null ids pass through as they are.
        if (AgentUtil.isDTAgent(currentAgentId)) {
            return sesChatId;
        } else {
            if (StringUtils.isNotEmpty(sesChatId) && !sesChatId.startsWith("ses_")) {
                return "ses_" + sesChatId;
            } else {
                return sesChatId;
            }
        }
    }

    /**
     * 通过用户点击事件追加问题
     *
     * @param value 提问内容
     */
    public void addQuestionByClick(@NotNull String value) {
        try {
            // Runtime errors from click-added questions are logged and not passed on, so the click
            // handler never fails.
            handleMessage(value);
        } catch (RuntimeException e) {
            log.warn("addQuestionByClick error ==> ", e);
        }
    }

    /**
     * 消息推送
     *
     * @param chatMessage     推送内容
     * @param isAnswerMessage 是否为回答消息
     * @param forceFocusChat  是否强制聚焦聊天窗口
     */
    public void sendChatMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String errorMessage = "Failed to send message " + chatMessage;
        sendChatMessage(chatMessage, errorMessage, isAnswerMessage, forceFocusChat);
    }

    /**
     * 发送 SHOW_ERROR_TIP 消息到前端
     * @param code 错误码
     * @param message 错误消息
     * @param errorDetail 详情对象（可选）
     * @param inlineChat 是否为内联聊天
     */
    public void sendShowErrorTip(String code, String message, JSONObject errorDetail, boolean inlineChat) {
        // 1. 拼装 errorTip JSON
        JSONObject errorTip = new JSONObject();
        errorTip.put("code", code);
        errorTip.put("message", message);
        if (errorDetail != null) {
            // 优先取 error_detail，没有则直接塞 errorDetail
            Object detail = errorDetail.containsKey("error_detail") ? errorDetail.getJSONObject("error_detail") : errorDetail;
            errorTip.put("error_detail", detail);
        }

        // 2. 拼装 ChatMessage
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("type", ChatMessagePostType.SHOW_ERROR_TIP.getType());
        chatMessage.put("value", errorTip.toJSONString());

        // Inline chat shows an IDE notification instead of posting the tip to the chat view; the
        // message built above is not sent in that case.
        if (inlineChat){
            notificationErrorTipWithDetail(code, message, errorDetail);
        }else {
            // 3. 发送消息
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }

    }

    public void notificationErrorTipWithDetail(String code, String message, JSONObject errorDetail) {
        // 1. 提取 error_detail（如果存在）
        JSONObject detail = null;
        if (errorDetail != null && errorDetail.containsKey("error_detail")) {
            detail = errorDetail.getJSONObject("error_detail");
        } else {
            detail = errorDetail;
        }

        // 2. 构建通知标题
        String title = PluginInfoUtils.getPluginName();

        // 3. 构建通知内容
        String errorMsg = message; // 默认使用传入的 message
        // The detail's error_msg overrides the passed message when present.
        if (detail != null && detail.containsKey("error_msg")) {
            errorMsg = detail.getString("error_msg");
        }

        // 4. 构建按钮列表
        List<NotificationAction> actions = buildNotificationActions(detail);

        // 5. 显示通知
        NotificationUtil.showNotificationList(myProject, title, errorMsg, actions, NotificationType.WARNING);
    }

    /**
     * 构建通知按钮列表
     *
     * @param detail 错误详情
     * @return 按钮列表
     */
    private List<NotificationAction> buildNotificationActions(JSONObject detail) {
        List<NotificationAction> actions = new ArrayList<>();

        if (detail != null && detail.containsKey("extends")) {
            JSONArray extendsArray = detail.getJSONArray("extends");
            if (extendsArray != null && !extendsArray.isEmpty()) {
                for (int i = 0; i < extendsArray.size(); i++) {
                    JSONObject extend = extendsArray.getJSONObject(i);
                    if (extend != null) {
                        String text = extend.getString("text");
                        String url = extend.getString("url");

                        // Only entries with both text and url become buttons; other entries are
                        // skipped silently.
                        if (text != null && url != null) {
                            actions.add(new NotificationAction(text) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                                    // 点击后打开浏览器
                                    BrowserUtil.browse(url);
                                }
                            });
                        }
                    }
                }
            }
        }

        return actions;
    }

    /**
     * 错误处理
     */
    public void sendShowErrorTipAndDone(String code, String message, JSONObject errorDetail, boolean inlineChat) {
        sendShowErrorTip(code, message, errorDetail, inlineChat);
        // The tip is shown before the request is marked done, and done is always the non-inline
        // chat variant.
        doneTheMessage();
    }

    public void sendCodeAgentMessage(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String errorMessage = "Failed to send message " + chatMessage;
        // The isAnswerMessage argument is ignored and false is always passed.
        sendCodeAgentMessage(chatMessage, errorMessage, false,forceFocusChat);
    }
}
