package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-project chat state for one webview (current chat id, agent id, done flag, pending
 * messages) and pushes JSON messages into it through window.postMessageForJava.
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);
    private Project myProject;
    private CefBrowser cefBrowser;

    private String myChatId = "";
    private String myAgentId = "";

    /**
     * Volatile because it is read on the calling thread in sendChatMessage while answer streaming
     * changes it elsewhere; true means no answer is in progress.
     */
    private volatile boolean done = true;
    private boolean init = false;
    private boolean refreshing = false;
    private TextDetail previewTextDetail;

    private String messageToChat;
    private String messageToServer;

    private boolean questionResult;

    private JSONObject jsonObjectFromWebview;
    private boolean syncQuestionResultByAnswer;

    /**
     * The isAnswerMessage argument is not forwarded: the message is always sent as a non-answer,
     * so it is never dropped. The delivery ack is cleared before posting.
     */
    public void sendCodeAgentMessageAndDone(@NotNull String chatMessage, boolean isAnswerMessage, boolean forceFocusChat) {
        String msgPrefix = "Failed to send message " + chatMessage;
        CodeAgentKernelService.getInstance(myProject).setDeliveryAck(false);
        sendCodeAgentMessage(chatMessage, msgPrefix, false, forceFocusChat);
    }

    /**
     * Unlike sendChatMessage, an answer message is always dropped here, whatever the done flag
     * says. Posting runs on the EDT, and failures are only logged.
     */
    public void sendCodeAgentMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        log.debug("sendChatMessage called.");
        Runnable runnable = () -> {
            try {
                if (isAnswerMessage) {
                    return;
                }
                if (cefBrowser == null){
                    return;
                }
                // The chat message is placed raw inside the JavaScript call, so it must already be
                // a valid JS expression such as a JSON string; Locale.ENGLISH keeps the formatting
                // locale-independent.
                String postMessage = String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", chatMessage);
                this.cefBrowser.executeJavaScript(postMessage, this.cefBrowser.getURL(), 0);
                if (forceFocusChat) {
                    this.cefBrowser.getUIComponent().requestFocus();
                }
                log.info("Message send success.");
            } catch (Exception e) {
                log.error("Message send failed, msgPrefix: {}, error: {}", msgPrefix, e.getMessage(), e);
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    /**
     * Posts a JSON message into the webview on the EDT. The done flag is captured before the hop
     * to the EDT, so an answer chunk queued before the answer ended is still dropped if the answer
     * had already finished at call time.
     */
    public void sendChatMessage(@NotNull String chatMessage, @NotNull String msgPrefix, boolean isAnswerMessage, boolean forceFocusChat) {
        log.info("sendChatMessage called.");
        // Read here, not inside the lambda, so the decision reflects the state when the message
        // was produced rather than when the EDT runs it.
        boolean hasDone = this.done;
        Runnable runnable = () -> {
            try {
                if (isAnswerMessage && hasDone) {
                    return;
                }
                // The browser may not be attached yet or may already be disposed; the message is
                // then dropped silently rather than queued.
                if (cefBrowser == null){
                    return;
                }
                String postMessage = String.format(Locale.ENGLISH, "window.postMessageForJava(%s);", chatMessage);
                this.cefBrowser.executeJavaScript(postMessage, this.cefBrowser.getURL(), 0);
                if (forceFocusChat) {
                    this.cefBrowser.getUIComponent().requestFocus();
                }
                log.info("Message send success.");
            } catch (Exception e) {
                log.error("Message send failed, msgPrefix: {}, error: {}", msgPrefix, e.getMessage(), e);
            }
        };
        UiUtils.invokeOnEdt(runnable);
    }

    public void focusChatInputBox() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.SET_FOCUS_ON_INPUT.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, true);
    }

    /**
     * Marks the webview as ready. On true it clears the conversation and then flushes, in order,
     * at most one pending chat message and one pending server question, clearing each after use so
     * they are not sent twice.
     */
    public void setInit(boolean isInit) {
        this.init = isInit;
        if (!isInit) {
            return;
        }
        this.clearConversation();
        // Deferred with invokeLater so the flush runs after the clearConversation work queued
        // above, and the pending message is not wiped out by it.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (this.messageToChat != null) {
                ChatMessageManager.getInstance(myProject).sendChatMessage(this.messageToChat, false, false);
                this.messageToChat = null;
            }
            if (this.messageToServer != null) {
                ChatMessageManager.getInstance(myProject).addQuestionByClick(this.messageToServer);
                this.messageToServer = null;
            }
        });
    }

    /**
     * Called when the webview is reset or reloaded; an unfinished answer is closed first so the
     * done flag does not stay false across the reload.
     */
    public void reset(boolean isRefreshing) {
        this.init = false;
        this.refreshing = isRefreshing;
        if (!this.done) {
            this.doneTheMessage();
        }
    }

    public void resetMyAgentId() {
        this.myAgentId = "";
    }

    public void resetPreviewTextDetail() {
        this.previewTextDetail = null;
    }

    /**
     * Builds the request headers for chat calls: JSON content, the given auth token, the chat
     * agent type, plus the plugin info headers, which are added last and can override the earlier
     * ones on a key clash.
     */
    public Map<String, String> getHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-auth-token", token);
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        headers.putAll(PluginInfoUtils.getPluginInfoHeaders());
        return headers;
    }


    /**
     * Starts one question. If the pre-check fails it ends the message and prompts the user.
     * Otherwise it resets the per-question flags, creates a session when needed and streams the
     * answer. Every exit path except the pre-check still reaches the finally block.
     */
    private void addQuestion(@NotNull Project project, @NotNull String text, @NotNull Map<String, Object> valueMap, String sessionId, String tmpChatId, JSONObject currentJsonObjectMessage,boolean inline) {
        String menuTask = (String)valueMap.getOrDefault("menuTask", MenuTaskEnum.CHAT.getType());
        String agentId = (String)valueMap.get("agentId");
        if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
            // The inline flag is derived from the menu task, so an inline-chat question is closed
            // as inline.
            this.doneTheMessage(MenuTaskEnum.IN_LINE_CHAT.getType().equals(menuTask), menuTask);
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("duty.agree.required"), null);
            ChatMessageUtil.showChatToolWindow(project);
            return;
        }
        this.setTriggerTime(System.currentTimeMillis());
        log.info("TriggerChatTime is:{}", this.getTriggerTime());
        // Flags reset before any network call, so an error path below sees done=false unless an
        // error handler finishes the message.
        this.setDone(false);
        CodeAgentService.getInstance(project).setCurrentChatStopAnswer(false);
        this.setQuestionResult(false);
        this.setSyncQuestionResultByAnswer(false);


        String taskChatId = sessionId;
        // The incoming sessionId is marked before any new session is created, so it counts as
        // user-initiated even if session creation fails.
        CodeAgentKernelService.getInstance(project).markUserInitiatedSession(taskChatId);
        try {
            String traceId = TsBotServiceUtil.getNewTraceId();
            try {
                // Precedence: (no chat id and not a code agent) OR a refresh is requested. A code
                // agent with an empty chat id therefore gets a new session only when
                // shouldRefreshChatId says so.
                if (StringUtil.isEmpty(this.myChatId) && !AgentUtil.isCodeAgent(agentId) || getInstance(project).shouldRefreshChatId(menuTask, agentId)) {
                    taskChatId = ChatMessageService.getInstance().createSessions(project, traceId,inline);
                    this.setMyChatId(taskChatId);
                    CodeAgentKernelService.getInstance(project).markUserInitiatedSession(taskChatId);
                    // Only the first session created for the project is stored as lastestChatId;
                    // later sessions never overwrite it.
                    if (StringUtils.isEmpty(ProjectExpertState.getInstance(this.myProject).getValue("lastestChatId"))) {
                        ProjectExpertState.getInstance(this.myProject).setValue("lastestChatId", taskChatId);
                        log.info("set lastestChatId :{}",taskChatId);
                    }
                    // Maps the new session id to the temporary id from the webview, or to itself
                    // when none was given, so later lookups always find an entry.
                    if (StringUtils.isBlank(tmpChatId)) {
                        CodeAgentKernelService.getTemSessionIdMap().put(taskChatId, taskChatId);
                    } else {
                        CodeAgentKernelService.getTemSessionIdMap().put(taskChatId, tmpChatId);
                    }
                }
            } catch (ChatException ex) {
                this.handleChatException(project, text, ex, menuTask);
                return;
            } catch (SocketTimeoutException e) {
                QuestionBodyData body = new QuestionBodyData();
                body.setTask(menuTask);
                body.setAgentId(this.myAgentId);
                this.notificationErrorMessage(this.getNetworkErrorInfo(traceId, ChatI18nBundle.message("request.limit")), text, false, body);
                log.error("connection timed out:{} {}", text, e);
                return;
            } catch (InterruptedIOException e) {
                log.error("interrupt the question: {}", text);
                // An interrupt while an answer is still marked running is taken as a user stop and
                // is not reported. It is reported only when done is already true.
                if (this.done) {
                    this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                }
                return;
            } catch (ConnectException | UnknownHostException e) {
                this.notificationErrorMessage(traceId, ChatI18nBundle.message("chat.server.connect.fail"), text, false, menuTask);
                log.error("connection failed:{} {}", text, e);
                return;
            } catch (Exception e) {
                log.error("create session error. ", e);
                this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail"), text, false, menuTask);
                return;
            }

            // Keeps the caller's sessionId when no new session was made, and falls back to the
            // stored chat id only if that is blank.
            if (StringUtils.isBlank(taskChatId)) {
                taskChatId = this.myChatId;
            }
            this.getAnswer(text, taskChatId, valueMap, sessionId, currentJsonObjectMessage);
        } catch (Exception e) {
            log.error("get answer error. ", e);
            this.notificationErrorMessage(null, ChatI18nBundle.message("request.fail"), text, false, menuTask);
            return;
        } finally {
            // Skipped when the answer path has already published the question result itself, so
            // afterQuestion fires once per question; the agent output is cleared in every case.
            if (!syncQuestionResultByAnswer) {
                ((StreamAnswerListener)project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION)).afterQuestion(this.questionResult);
            }
            AgentService.getInstance(project).setOutput(new ArrayList<>());
        }

    }


    /**
     * Maps a ChatException to user feedback by comparing its message with localized texts, so a
     * change to those bundle strings changes which branch runs. A blank message is ignored without
     * any notification.
     */
    public void handleChatException(@NotNull Project project, @NotNull String text, ChatException ex, String menuTask) {
        if (StringUtils.isBlank(ex.getMessage())) {
            return;
        }

        String traceId = ex.getTraceId();
        if (ex.getMessage().equals(ChatI18nBundle.message("login.required"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(ex.getMessage())) {
            this.showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.check.romain"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail"))) {
            QuestionBodyData body = new QuestionBodyData();
            body.setTask(menuTask);
            body.setAgentId(this.myAgentId);
            this.notificationErrorMessage(this.getNetworkErrorInfo(traceId, ex.getMessage()), text, false, body);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.limit"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
        } else if (ex.getMessage().equals(ChatI18nBundle.message("not.authorized"))) {
            this.notificationErrorMessage(traceId, ex.getMessage(), text, true, menuTask);
            this.showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
        } else if (ex.getMessage().equals(ChatI18nBundle.message("request.fail.not.whitelist"))) {
            this.notificationErrorMessage(traceId, ChatI18nBundle.message("request.fail.not.whitelist"), text, true, menuTask);
        } else {
            log.error("create sessions code={}, msg={}", ex.getMessage(), ex.getErrorMsg());
            String errorMsg = StringUtils.isBlank(ex.getErrorMsg()) ? ChatI18nBundle.message("request.fail") : ex.getErrorMsg();
            this.notificationErrorMessage(traceId, errorMsg, text, false, menuTask);
        }
    }

    /**
     * Records a like or dislike on a chat answer. The vote icon in the webview is updated first,
     * then the rating is posted and an accept event is sent. Nothing happens without an answer id
     * or a login.
     */
    public void voteForAnswer(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }

        String action = jsonObjectMessage.getString("action");
        if("LIKE".equals(action)) {
            JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
            addCodehubDotDateByCodeList(codeList);
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_VOTE_ICON.getType());
        chatMessage.setAnswerId(answerId);
        chatMessage.setOpType(action);
        chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);


        // getIntValue returns 0 for missing keys, so absent counts are reported as zero, not as an
        // error.
        int totalLines = jsonObjectMessage.getIntValue("totalLines");
        int acceptLines = jsonObjectMessage.getIntValue("acceptedLines");
        String acceptContent = jsonObjectMessage.getString("value");
        String text = jsonObjectMessage.getString("text");
        String tagText = jsonObjectMessage.getString("tags");
        // Tags arrive as a JSON array encoded as a string; a blank value gives an empty list.
        List<String> tags = StringUtils.isNotBlank(tagText) ? JSONObject.parseArray(tagText, String.class) : new ArrayList<>();
        VoteAnswerData.RejectReason rejectReason = new VoteAnswerData.RejectReason(tags, text);
        VoteAnswerData answerData = new VoteAnswerData();
        answerData.setRating(action);
        answerData.setResponseId(answerId);
        answerData.setTotalLines(totalLines);
        answerData.setAcceptLines(acceptLines);
        answerData.setAcceptedCodeCharacters(jsonObjectMessage.getIntValue("acceptedCodeCharacters"));
        answerData.setTotalCodeCharacters(jsonObjectMessage.getIntValue("totalCodeCharacters"));
        answerData.setTags(tags);
        answerData.setText(text);
        DottingService.getInstance(project).postAfterVoteForAnswer(answerData);


        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId)
            .acceptType(action)
            .acceptContent(acceptContent)
            .acceptLines(String.valueOf(acceptLines))
            .sessionId(getInstance(project).getMyChatId())
            .rejectReason(JSONObject.toJSONString(rejectReason))
            .build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * Inline-chat variant: counts are computed locally from the diffs instead of coming from the
     * webview. Only LIKE gets non-zero accepted values.
     */
    public void voteForInlineChat(@NotNull Project project,
                                         @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }

        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        ArrayList<String> totalDiffLines = inlineChatService.calcDiffLines(inlineChatService.getInitialDiffs());
        int totalLines = totalDiffLines.size();
        // The total is the summed length of all initial diff lines; for example, lines of 10 and
        // 25 characters give 35.
        int totalCodeCharacters = totalDiffLines.stream().mapToInt(String::length).sum();

        // Accepted lines combine earlier accepted diffs and the current diffs, in that order.
        ArrayList<DiffInfo> currentDiffInfos = new ArrayList<DiffInfo>() {
            {
                addAll(inlineChatService.getLastAcceptedDiffs());
                addAll(inlineChatService.getCurrentDiffs());
            }
        };

        ArrayList<String> currentDiffLines = inlineChatService.calcDiffLines(currentDiffInfos);
        String action = jsonObjectMessage.getString("value");
        int acceptLines = 0;
        int acceptedCodeCharacters = 0;
        String acceptContent = "";

        JSONObject extraParams = new JSONObject();
        if("LIKE".equals(action)){
            acceptLines = currentDiffLines.size();
            // Accepted characters reuse the total, not the current diff lines, so a LIKE always
            // reports everything as accepted by character count.
            acceptedCodeCharacters = totalCodeCharacters;
            acceptContent = inlineChatService.getLastTextToInsert();
            extraParams.put("diffInfo", inlineChatService.getExtraDiffInfo(currentDiffInfos));
        }

        VoteAnswerData answerData = new VoteAnswerData();
        answerData.setRating(action);
        answerData.setResponseId(answerId);
        answerData.setTotalLines(totalLines);
        answerData.setAcceptLines(acceptLines);
        answerData.setAcceptedCodeCharacters(acceptedCodeCharacters);
        answerData.setTotalCodeCharacters(totalCodeCharacters);
        DottingService.getInstance(project).postAfterVoteForAnswer(answerData);

        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId)
            .acceptType(action)
            .acceptContent(acceptContent)
            .acceptLines(String.valueOf(acceptLines))
            .extraParams(extraParams.toJSONString())
            .sessionId(getInstance(project).getMyChatId())
            .build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * Handles the webview's end-of-response report. For code-editing tasks it writes diff files
     * from codeArray, then lets the agent service claim the metrics; only unclaimed responses
     * update the snippet and render metrics.
     */
    public void handleResponseDoneInfo(JSONObject jsonObjectMessage) {
        JSONObject messageValues = jsonObjectMessage.getJSONObject("value");
        String requestId = messageValues.getString("requestId");
        String menuTask = messageValues.getString("menuTask");
        String agentId = messageValues.getString("agentId");


        if (MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask)
            || MenuTaskEnum.CODE_OPTIMIZE.getType().equals(menuTask)
            || MenuTaskEnum.DEBUG.getType().equals(menuTask)
            || MenuTaskEnum.UT_FIX.getType().equals(menuTask)
            || MenuTaskEnum.CODE_FIX.getType().equals(menuTask)) {
            // codeArray must be present for these tasks; a missing array makes this throw.
            List<String> codeArray = messageValues.getJSONArray("codeArray").toJavaList(String.class);
            this.generateDiffFiles(requestId, codeArray);
        }

        boolean isAgentDot = AgentService.getInstance(this.myProject).handleResponseDoneInfo(messageValues, requestId, menuTask, agentId);

        if (!isAgentDot) {
            DottingService.getInstance(myProject).updateCodeSnippetCnt(requestId, messageValues);
            DottingService.getInstance(myProject).updateChatRenderOutput(requestId, messageValues);
            DottingService.getInstance(myProject).updateChatLastRenderTime(requestId, messageValues.getLongValue("lastRenderTime"));
        }
    }

    private String getAgentId(String agentId) {
        if (StringUtils.isEmpty(agentId)) {
            return getInstance(myProject).getMyAgentId();
        }
        return agentId;
    }


    /**
     * Appends one stage per status, in argument order, and pushes the whole list to the webview.
     * With no task or no statuses, nothing is sent and the list, created if null, is returned as
     * is.
     */
    public List<Stage> updateStage(List<Stage> stages, MenuTaskEnum task, GenerateStatusEnum... enums) {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        if (task == null || enums == null || enums.length == 0) {
            return stages;
        }
        for (GenerateStatusEnum status : enums) {
            stages.add(new Stage(status.getDesc()));
        }
        ChatMessage chatMessage = ChatMessage.builder().type(ChatMessagePostType.ADD_RESPONSE.getType()).menuTask(task.getType()).stages(stages).build();
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        return stages;
    }


    /**
     * The following getters return null when the webview payload is missing or the field has the
     * wrong type, because any exception is swallowed.
     */
    public JSONObject getModuleInfo() {
        try {
            return this.jsonObjectFromWebview.getJSONObject("moduleInfo");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getQuestion() {
        try {
            return this.jsonObjectFromWebview.getJSONArray("question");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getValue() {
        try {
            return this.jsonObjectFromWebview.getJSONArray("value");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when exactly one global context entry exists and it carries
     * isCaseCardTrigger=true. Any other shape gives false.
     */
    public boolean isCaseCardTrigger() {
        try {
            JSONObject moduleInfo = this.jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            if (globalContextList == null || globalContextList.size() != 1) {
                return false;
            }
            JSONObject contextObj = globalContextList.getJSONObject(0);
            return contextObj.getBoolean("isCaseCardTrigger");
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Sends the placeholder response for the second codebase message: one empty first stage plus
     * the module info and question value from the last webview payload. The question set from the
     * text is replaced by that value before sending.
     */
    private void prepareCodebaseSecondMessage(ChatInStreamParameters chatInStreamParameters, ChatStreamResponse chatStreamResponse,
                                              String text, String questionText, String agentId, String answerModelId,boolean inline) {
        chatInStreamParameters.lastResponse = chatStreamResponse;

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setInline(inline);
        chatMessage.setQuestion(text);
        chatInStreamParameters.lastestChatMessage = chatMessage;

        chatInStreamParameters.lastestChatMessage.setValue(questionText);
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        Stage stage = new Stage();
        stage.setStages(new ArrayList<>());
        stage.setValue(I18nBundle.message("codebase.first.stage"));
        List<Stage> stageList = new ArrayList<>();
        stageList.add(stage);
        chatMessage.setStages(stageList);

        chatMessage.setModuleInfo(this.getModuleInfo());
        chatMessage.setQuestion(this.getValue());
        chatMessage.setTotalTokens(chatStreamResponse.getTotalTokens());
        chatMessage.setAgentId(agentId);
        chatMessage.setModelId(answerModelId);
        chatMessage.setResponseMessageId(chatStreamResponse.getResponseMessageId());
        this.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    public void sendNotifyAction(String content) {
        NotificationUtil.notifyByVisibleInfo(myProject, PluginInfoUtils.getPluginName(), content, List.of(openWindowNotificationAction()));
    }
}
