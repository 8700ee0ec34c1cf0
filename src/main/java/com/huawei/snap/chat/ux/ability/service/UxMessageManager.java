/*
 * Sends a UX-generation prompt to the chat service for one project and returns the answer text
 * produced by streaming. sendPrompt creates a chat session, switches the shared ChatMessageManager
 * to the UX agent id from the bundle, shows the question in the chat view, and calls getAnswer;
 * the previous agent id is restored in a finally block. getAnswer checks login and assembles the
 * request body, and generateAnswer posts it with up to three attempts, passing a successful stream
 * to startAnswer, which fills a ChatInStreamParameters whose last message becomes the answer.
 * Failures turn into notifications through the ChatMessageManager and an empty result.
 */
package com.huawei.snap.chat.ux.ability.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.statusbar.CheckRegionStatus;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.exception.ChatRuntimeException;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.PromptDebugEntry;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.huawei.snap.chat.util.ExcelUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UxMessageManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(UxMessageManager.class);

    /**
     * computeIfAbsent makes concurrent callers for the same project get the same instance. Entries
     * are removed when the project is disposed.
     */
    private static final ConcurrentHashMap<Project, UxMessageManager> INSTANCE_MAP_BY_PROJECT = new ConcurrentHashMap<>();

    /**
     * Compared with the ChatException message; a match logs the user out before the expiry notice
     * is shown.
     */
    private static final String EXPIRED_TOKEN_ERROR_CODE = "DEV.00000003";

    private static final int MAX_ATTEMPTS = 3;

    /**
     * Formats the start and end times written to the prompt debug log.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Project myProject;

    private final ChatMessageManager chatMessageManager;

    /**
     * The agent id that was current before sendPrompt switched to the UX agent; the public setter
     * means other code can replace it before the restore.
     */
    private String lastAgentId;

    private UxMessageManager(@NotNull Project project) {
        this.myProject = project;
        this.chatMessageManager = ChatMessageManager.getInstance(project);
    }

    public static UxMessageManager getInstance(@NotNull Project project) {
        return INSTANCE_MAP_BY_PROJECT.computeIfAbsent(project, k -> {
            // Registered only when a new instance is created, so each project gets one removal
            // hook when it is disposed.
            Disposer.register(project, () -> INSTANCE_MAP_BY_PROJECT.remove(project));
            return new UxMessageManager(project);
        });
    }

    /**
     * Does nothing unless the bundle value prompt.debug is exactly "true". Cost is in whole
     * seconds by integer division, e.g. start 1000 ms and end 3500 ms give 2. Throws if the stream
     * left no last chat message.
     */
    private void writePromptLog(@NotNull String text, ChatInStreamParameters parameters, long start) {
        String promptDebugString = CodeChatBundle.get("prompt.debug");
        if (!"true".equals(promptDebugString)) {
            return;
        }
        long end = System.currentTimeMillis();
        PromptDebugEntry entry = PromptDebugEntry.builder().
                prompt(text).
                answer(Objects.requireNonNull(parameters.lastestChatMessage, "no chat massage!").getValue()).
                startTime(SDF.format(new Date(start))).
                endTime(SDF.format(new Date(end))).
                costTime((end - start) / 1000).
                build();
        ExcelUtil.writePromptDebugExcel(Collections.singletonList(entry));
    }

    public String sendPrompt(String promptText) {
        // A null or empty prompt returns "" without creating a session or touching the agent id.
        if (StringUtils.isEmpty(promptText)) {
            LOGGER.error("promptText is empty");
            return "";
        }
        String responseContext = "";
        String content = I18nBundle.message("ux.generation.action.text");
        // Stays false if session creation throws, so the finally block restores the agent id only
        // when it was actually switched.
        boolean agentSwitched = false;
        try {
            String sessionId = ChatMessageService.getInstance().createSessions(this.myProject, TsBotServiceUtil.getNewTraceId(), false);
            // The agent id is reset before the new chat id and UX agent id are set, so none of the
            // previous session's values carry into this request.
            this.chatMessageManager.resetMyAgentId();
            this.chatMessageManager.setMyChatId(sessionId);
            this.chatMessageManager.setTriggerTime(System.currentTimeMillis());
            String arkUiId = CodeChatBundle.get("chat.ux.agent.id");
            // Remembers the current agent so it can be restored after the answer, also when the
            // request ends with an exception.
            this.setLastAgentId(this.chatMessageManager.getCurrentAgentId());
            this.chatMessageManager.setCurrentAgentId(arkUiId);
            agentSwitched = true;
            this.chatMessageManager.setMyAgentId(arkUiId);
            // Cleared here so a later interrupt can tell whether streaming marked the request
            // done.
            this.chatMessageManager.setDone(false);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            chatMessage.setValue(promptText);
            chatMessage.setMenuTask(MenuTaskEnum.UX.getType());
            chatMessage.setSlash(ChatMessageManager.getInstance(this.myProject).isSlash());
            // The question appears in the chat view before the answer is requested.
            this.chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            responseContext = this.getAnswer(promptText, sessionId);
        } catch (SocketTimeoutException e) {
            this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("request.limit"), content, false);
            LOGGER.error("connection timed out:{} {}", content, e.getMessage());
        } catch (InterruptedIOException e) {
            LOGGER.warn("interrupt the question: {}", content);
            // The user is notified only if the done flag was set again after sendPrompt cleared
            // it, for example by startAnswer when the stream ended without an answer id.
            if (this.chatMessageManager.isDone()) {
                this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("request.fail"), content, false);
            }
        } catch (IOException | JSONException e) {
            LOGGER.error("get answer error");
            this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("request.fail"), content, false);
        } catch (ChatException ex) {
            this.createSessionFailed(ex, content);
        } finally {
            // ChatRuntimeException from generateAnswer is not caught here and propagates to the
            // caller, but this block still restores the earlier agent id first.
            if (agentSwitched) {
                this.resetCurrentAgentId();
            }
        }
        return responseContext;
    }

    private void resetCurrentAgentId() {
        this.chatMessageManager.setCurrentAgentId(this.getLastAgentId());
    }

    /**
     * Returns "" after a login-required notification when the user is not logged in; otherwise the
     * result comes from generateAnswer.
     */
    private String getAnswer(@NotNull String text, @NotNull String chatID) throws IOException {
        QuestionBodyData body = new QuestionBodyData();
        body.setChatId(chatID);
        body.setKcase("IDE");
        body.setConfidential(false);
        body.setAttempt(1);
        if (!LoginService.getInstance().checkLogin(this.myProject)) {
            LOGGER.info("get answer need to login");
            this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("login.required"), text, true);
            return "";
        }
        body.setUserId(LoginService.getInstance().getUserName());
        body.setTask("chat");
        String personalInfo = this.getPersonalPromptFromMap();
        // A non-blank personal prompt is put before the question, separated by a line separator; a
        // blank one adds nothing.
        personalInfo = StringUtils.isNotBlank(personalInfo) ? personalInfo + System.lineSeparator() : "";
        body.setQuestion(personalInfo + text);
        String gptId = this.chatMessageManager.getMyAgentId();
        // The agent id is left out of the body when the current agent is the workspace type.
        if (!AgentType.WORKSPACE.getType().equals(gptId)) {
            body.setAgentId(gptId);
        }
        // The body carries an empty parameter map; the map from getParameters only feeds the
        // request tracking info through getChatInStreamParameters.
        body.setTaskParameters(new HashMap<>());
        body.setModelId("SOPHON_V12");
        Map<String, Object> taskParameters = this.getParameters();
        return this.generateAnswer(this.myProject, text, CodeChatBundle.get("chat.ux.card.type"), taskParameters, body);
    }

    private Map<String, Object> getParameters() {
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("ide", "DevEco Studio");
        taskParameters.put("language", "");
        return taskParameters;
    }

    private String getPersonalPromptFromMap() {
        String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
        if (StringUtils.isBlank(personalPromptMap)) {
            return "";
        }
        JSONObject json = JSONObject.parseObject(personalPromptMap);
        // Looks up the current agent id, which inside sendPrompt is the UX agent id, so only a
        // personal prompt stored for that agent is used.
        return json.getString(this.chatMessageManager.getCurrentAgentId()) == null ? "" : json.getString(this.chatMessageManager.getCurrentAgentId());
    }

    private String generateAnswer(@NotNull Project project, @NotNull String text, @NotNull String menuTask,
                                  @NotNull Map<String, Object> taskParameters, QuestionBodyData body) throws IOException {
        String responseContext = "";
        // When the region is unreachable, the user is warned and "" is returned without a request
        // and without the isBreak check below.
        if (!CheckRegionStatus.getReachableState()) {
            CheckRegionStatus.warnConnecting(project);
            return responseContext;
        }
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        headers.put("Accept", "text/event-stream");
        headers.put("department", LoginService.getInstance().getEncodeUserDepart());
        headers.put("x-snap-zone", TsBotServiceUtil.isYellowZone() ? "yellow" : "green");
        RequestBody requestBody = OkHttpUtil.getRequestBody(body);
        String answerUrl = TsBotServiceUtil.getChatGetAnswerUrl();
        long start = System.currentTimeMillis();
        ChatInStreamParameters parameters = this.getChatInStreamParameters(text, menuTask, taskParameters, this.chatMessageManager, start);
        LOGGER.debug("Post request to {}, body={}", answerUrl, body);
        // Atomic holders let the callback lambda update state that the loop and the checks after
        // it read.
        AtomicReference<String> responseText = new AtomicReference<>("");
        AtomicInteger count = new AtomicInteger();
        AtomicBoolean failed = new AtomicBoolean();
        // Up to MAX_ATTEMPTS (3) attempts on non-2xx codes. A 2xx response ends the loop at once by
        // forcing the count to MAX_ATTEMPTS, and the user is notified only after the third failure.
        // This assumes widgetPostByFunc calls the callback. If it never does, the count never
        // changes.
        while (count.get() < MAX_ATTEMPTS) {
            OkHttpUtil.widgetPostByFunc(answerUrl, headers, requestBody, 0L, (inputStream, code, message) -> {
                // Only codes from 200 to 299 count as success. For example, three 500 responses
                // raise the count to 1, 2 and 3, and only the third sets failed and shows the
                // error.
                if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                    this.startAnswer(inputStream, parameters, body);
                    this.writePromptLog(text, parameters, start);
                    // The answer is the value of the last chat message that streaming stored in
                    // parameters.
                    responseText.set(Objects.requireNonNull(parameters.lastestChatMessage, "no chat massage!").getValue());
                    count.set(MAX_ATTEMPTS);
                } else {
                    LOGGER.error("Chat error when post request to ChatAgent: code={}", code);
                    if (count.incrementAndGet() == MAX_ATTEMPTS) {
                        failed.set(true);
                        this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("request.fail")
                                + I18nBundle.message("error.code") + ": " + code + " " + message, text, false);
                    }
                }
            });
        }
        // After the loop, isBreak must be set by streaming. Otherwise the result is treated as a
        // manual interrupt. Three failed attempts return an empty answer instead, as they were
        // already reported.
        if (failed.get()) {
            return "";
        }
        // ChatRuntimeException is unchecked, so it escapes sendPrompt's catch blocks.
        if (!parameters.isBreak) {
            throw new ChatRuntimeException("The generation was manually interrupted.");
        }
        return responseText.get();
    }

    @NotNull
    private ChatInStreamParameters getChatInStreamParameters(@NotNull String text, @NotNull String menuTask, @NotNull Map<String, Object> taskParameters, ChatMessageManager chatMessageManager, long start) {
        ChatInStreamParameters parameters = new ChatInStreamParameters();
        Object langObj = taskParameters.get("language");
        String language = langObj instanceof String ? (String) langObj : "";
        // The tracking info starts with an empty request id and a first-token time of 0, and
        // records the chat id, agent name, trigger time and attempt number from the manager.
        parameters.requestDottingInfo = RequestDottingInfoBuilder.builder().chatId(chatMessageManager.getMyChatId()).requestId("").language(language).gpt(PromptGPTsUtil.getNameFromAgentId(chatMessageManager.getMyAgentId())).startTime(start).respStartTime(System.currentTimeMillis()).firstTokenTime(0L).triggerChatTime(chatMessageManager.getTriggerTime()).inputContent(text).cardType(menuTask).attemptNumber(chatMessageManager.getAttempt()).build();
        return parameters;
    }

    /**
     * The reader is closed as soon as startInStream returns, so the stream must be fully consumed
     * within that call.
     */
    private void startAnswer(@NotNull ResponseBody responseBody, ChatInStreamParameters parameters, QuestionBodyData body) throws IOException {
        String infoDescript = parameters.requestDottingInfo.getInputContent();
        long startTime = parameters.requestDottingInfo.getStartTime();
        try (InputStream inputStream = responseBody.byteStream();
             BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            this.chatMessageManager.startInStream(in, infoDescript, this.chatMessageManager.getMyAgentId(), body, false, startTime, this.chatMessageManager, parameters);
        }
        // A stream that finished without an answer id, and without an error already being sent,
        // marks the request done and reports one failure.
        if (StringUtil.isEmpty(parameters.answerId) && parameters.isBreak && !parameters.isErrorSend) {
            this.chatMessageManager.setDone(true);
            this.chatMessageManager.notificationErrorMessage(null, I18nBundle.message("request.fail"), infoDescript, false);
            LOGGER.error("answerId is null: {}", infoDescript);
        }
    }

    /**
     * Maps a session-creation failure to a notification by comparing its message with known bundle
     * messages. Matched cases pass true as the final argument; an unmatched message is logged and
     * shows its error text, or the generic failure text when that is blank, with false.
     */
    private void createSessionFailed(ChatException ex, String text) {
        if (ex.getMessage().equals(I18nBundle.message("login.required"))) {
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), ex.getMessage(), text, true);
        } else if (EXPIRED_TOKEN_ERROR_CODE.equals(ex.getMessage())) {
            LoginService.getInstance().logout();
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), I18nBundle.message("login.expired"), text, true);
        } else if (ex.getMessage().equals(I18nBundle.message("request.fail.check.romain"))) {
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), ex.getMessage(), text, true);
        } else if (ex.getMessage().equals(I18nBundle.message("request.fail"))) {
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), ex.getMessage(), text, true);
        } else if (ex.getMessage().equals(I18nBundle.message("request.limit"))) {
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), ex.getMessage(), text, true);
        } else if (ex.getMessage().equals(I18nBundle.message("not.authorized"))) {
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), ex.getMessage(), text, true);
        } else if (ex.getMessage().equals(I18nBundle.message("request.fail.not.whitelist"))) {
            // The not-whitelist message is filled with a markdown link whose text and target are
            // both the lab login bundle value.
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), I18nBundle.message("request.fail.not.whitelist", "[" + CommonBundle.message("codebot.lab_login") + "](" + CommonBundle.message("codebot.lab_login") + ")"), text, true);
        } else {
            LOGGER.error("create sessions code={}, msg={}", ex.getMessage(), ex.getErrorMsg());
            String errorMsg = StringUtils.isBlank(ex.getErrorMsg()) ? I18nBundle.message("request.fail") : ex.getErrorMsg();
            this.chatMessageManager.notificationErrorMessage(ex.getTraceId(), errorMsg, text, false);
        }
    }

    public Project getMyProject() {
        return this.myProject;
    }

    /**
     * Read by resetCurrentAgentId to restore the agent that was active before sendPrompt.
     */
    public String getLastAgentId() {
        return this.lastAgentId;
    }

    public void setLastAgentId(String lastAgentId) {
        this.lastAgentId = lastAgentId;
    }
}
