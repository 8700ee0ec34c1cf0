/*
 * Serves the plugin's chat panel and inline chat. It creates chat sessions, streams answers over
 * SSE or hands code-agent requests to the agent kernel, and turns HTTP and parse failures into
 * localized error messages for the webview through ChatMessageManager. For each session it can
 * poll a remote queue every five seconds, keeping the scheduled futures and the queue task info in
 * maps that ChatMessageManager owns, and it records queue start and end events through
 * OtlpService. Other methods fetch knowledge repos, assets, usage, agents and credit packages over
 * HTTP and post the results as JSON messages. The rest drive local codebase indexing on pooled
 * threads, and many of them log failures instead of throwing.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.RateLimiter;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.entity.ToolkitErrorResponse;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.MacAddressUtil;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.QueueStatusEnum;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.request.ChatRequestType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.service.ToolkitService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.statusbar.DutyFreeDialog;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.agent.codeagent.handler.citations.ReferenceHandler;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ConfigInfo;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.QueueStatusResponse;
import com.huawei.snap.chat.model.SKUFeatureEnum;
import com.huawei.snap.chat.model.StatisticsPluginInfo;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.service.NetworkDiagnosticsService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.chat.util.QueueUtils;
import com.huawei.snap.chat.util.RequestTask;
import com.huawei.snap.chat.util.UserPackageType;
import com.huawei.snap.code.ui.settings.panel.RagConfigurationPanel;
import com.huawei.snap.codebasecore.model.CodeBasePushTask;
import com.huawei.snap.codebasecore.model.EmbeddedFileResponse;
import com.huawei.snap.codebasecore.model.IgnoreFileResponse;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.codebasecore.util.CodeBaseAutoUpdate;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.service.ApiService;
import com.huaweicloud.sdk.core.exception.HostUnreachableException;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.concurrency.AppExecutorUtil;

import io.opentelemetry.api.common.AttributeKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat Agent Message related Operations
 */
public class ChatMessageServiceImpl implements ChatMessageService {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageServiceImpl.class);

    private Future<?> answerRunnable = null;

    private static final String RAG_SWITCH = "com.huawei.code.spirit.ui.settings.SettingsPanel.rag.default";

    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * The four paging and filter parameter names are read once, when the class loads. If the
     * bundle key "repo.url.param.hump.format" equals the enable value, camelCase is used, for
     * example "pageNum"; otherwise snake_case, for example "page_num". A change to the bundle
     * value takes effect only after the class is loaded again.
     */
    private static final String PAGE_NUM_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "pageNum" : "page_num";

    private static final String PAGE_SIZE_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "pageSize" : "page_size";

    private static final String KBSN_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "kbSn" : "kb_sn";

    private static final String KB_INFO_PARAM = CommonSwitchEnum.enable.value
            .equals(CommonBundle.message("repo.url.param.hump.format")) ? "kbInfo" : "kb_info";

    /**
     * The asset search text is always sent under this fixed key, whatever case format the bundle
     * selects for the other parameters.
     */
    private static final String ASSET_NAME_PARAM = "name";

    /**
     * Proxy-error callback handed to the toolkit login flow. It posts a SHOW_ERROR_TIP message
     * whose value is itself a serialized JSON string, so the webview parses twice. The code, type
     * and text are fixed: the text is the localized "login.proxy.error" entry.
     */
    private static final BiConsumer<Project, String> SEND_PROXY_ERROR_MESSAGE =
        (project, message) -> {
            final JSONObject errorTipObj = new JSONObject();
            errorTipObj.put("code", "iamLoginError");
            errorTipObj.put("message", I18nBundle.message("login.proxy.error"));
            errorTipObj.put("type", "user-warning");
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.SHOW_ERROR_TIP.getType());
            jsonObject.put("value", errorTipObj.toJSONString());

            ChatMessageManager.getInstance(project)
                    .sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        };

    /**
     * Guava limiter that issues 0.5 permits per second. It lets checkUserProject reach the server
     * at most once every two seconds across all projects; calls in between reuse the cached
     * response below.
     */
    private static final RateLimiter RATE_LIMITER = RateLimiter.create(0.5);

    /**
     * Last user-project response, stored statically and shared by every project. It starts empty,
     * so checkUserProject returns early until a permitted request has filled it.
     */
    private static Optional<HttpResponse> getProjectResponse = Optional.empty();

    @Override
    public void showLoginDialog(Project project) {
        // Shows a warning notification that stays until acted on. Its login action expires the
        // notification first so it does not linger, then runs the login check later on the event
        // dispatch thread through invokeLater.
        NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
            I18nBundle.message("login.required"),
            new NotificationAction(I18nBundle.message("login.title")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    notification.expire();
                    ApplicationManager.getApplication().invokeLater(() -> LoginService.getInstance().checkLogin(project));
                }
            });
    }

    @Override
    public void jumpToDisClaimer() {
        // The disclaimer dialog is built and shown inside invokeLater, because Swing dialogs must
        // be created on the UI thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            DialogWrapper dialog = new DutyFreeDialog();
            dialog.show();
        });
    }

    @Override
    public boolean checkBeforeAddQuestion(@NotNull Project project) {
        // If the user has not accepted the service statement, the pending message is finished so
        // the panel leaves its waiting state, and the caller is told not to add the question.
        boolean whetherAcceptService = LoginService.getInstance().getServiceStatement();
        if (!whetherAcceptService) {
            ChatMessageManager.getInstance(project).doneTheMessage();
            return false;
        }

        return true;
    }

    @Override
    public String createSessions(@NotNull Project project, @NotNull String traceId, boolean inline) throws ChatException {
        // Requires a login first. Failing that, it throws a ChatException with a null trace id and
        // the localized login message before any network call.
        log.info("createSessions");
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("create Sessions need to login");
            throw new ChatException(null, ChatI18nBundle.message("login.required"));
        }

        final QuestionBodyData body = new QuestionBodyData();
        body.setUserType("IDE");
        String url = TsBotServiceUtil.getCreateChatSessionUrl();
        Optional<HttpResponse> response;
        try {
            // 创建会话
            response = LoginService.getInstance().applySyncPost(project, traceId, url,
                    JSON.toJSONString(body), error -> {
                        // The error handler rethrows, so a transport failure reaches the catch
                        // below instead of producing an empty Optional.
                        throw error;
                    }, AgentType.AGENT_CHAT);
        } catch (Exception e) {
            log.error(e.getMessage());
            // 异常处理
            if (e.getCause() instanceof MalformedURLException || e.getCause() instanceof HostUnreachableException) {
                throw new ChatException(traceId, ChatI18nBundle.message("request.fail.check.romain"));
            }
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }

        // 处理无响应信息的情况，并抛出自定义异常
        if (response.isEmpty()) {
            // An empty Optional means no HTTP reply at all, which is reported the same way as a
            // generic request failure.
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        } else {
            // 有响应信息，处理响应
            return parseChatId(traceId, response.get(), project, inline);
        }
    }

    /**
     * handleErrorResponse runs first and throws for denied, rate-limited, non-whitelisted or
     * error-coded replies. Only then is chat_id read, so a successful body that lacks chat_id
     * still ends in a request-failure ChatException.
     */
    @NotNull
    private String parseChatId(@NotNull String traceId, HttpResponse response, @NotNull Project project, boolean inline) throws ChatException {
        JSONObject jsonObj = handleErrorResponse(traceId, response.getStatusCode(), response.getBodyAsString(),
                RequestTask.PARSE_CHAT_ID.getType(), project, ChatMessageManager.getInstance(project), inline);
        log.info("Create sessions, response is: {}", jsonObj);
        String chatId = jsonObj.getString("chat_id");
        if (chatId != null) {
            return chatId;
        } else {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }
    }

    @Override
    public void stopAnswer(@NotNull Project project, boolean isInline) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // The manager is marked done before the message is finished. startInStreamAdapter checks
        // isDone, so chunks that arrive after the stop are dropped. Publishing
        // afterQuestion(false) lets listeners reset, and the dotting stop is tied to the current
        // answer id.
        chatMessageManager.setDone(true);
        chatMessageManager.doneTheMessage();
        project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(
                false);
        DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), isInline);
    }

    @Override
    public void stopAnswerWithSessionId(@NotNull Project project, boolean isInline, String messageValue) {
        try {
            // messageValue must be a JSON object holding "chatId". Queue deletion runs on a pooled
            // thread while polling stops at once; a parse failure is only logged at info level.
            final JSONObject value = JSON.parseObject(messageValue);
            final String sessionId = value.getString("chatId");
            deleteQueueStatus(project, sessionId);
            stopPolling(project, sessionId);
        } catch (Exception e) {
            log.info("stop answer session id parse failed {}", e.getMessage());
        }
    }

    @Override
    public void generateAnswer(@NotNull Project project, @NotNull String text, @NotNull String menuTask,
                               String agentId, @NotNull Map<String, Object> taskParameters,
                               QuestionBodyData body, boolean inline, String sessionId) {
        // Result syncing is flagged on the manager before the answer starts. The start time taken
        // here is later used to measure the response.
        ChatMessageManager.getInstance(project).setSyncQuestionResultByAnswer(true);
        long startTime = System.currentTimeMillis();
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        startAnswer(project, text, agentId, body, inline, chatMessageManager, startTime,
            sessionId, taskParameters);
    }

    /**
     * get answer in stream.
     */
    private void startAnswer(@NotNull Project project, @NotNull String textCode, String agentId,
                             QuestionBodyData body, boolean inline, ChatMessageManager chatMessageManager,
                             long startTime, String sessionId, Map<String, Object> taskParameters) {
        // Each answer gets a fresh parameter holder, registered on the manager as the latest
        // request's state before any network call is made.
        ChatInStreamParameters parameters = new ChatInStreamParameters();
        chatMessageManager.setLastChatInStreamParameters(parameters);
        parameters.respStartTime = System.currentTimeMillis();
        log.info("Chat respStartTime is:{}", parameters.respStartTime);
        parameters.requestDottingInfo = new RequestDottingInfoBuilder();
        Object languageObj = body.getTaskParameters().get("language");
        // A missing or non-string "language" task parameter becomes an empty string, so later
        // comparisons never see null.
        String language = languageObj instanceof String ? (String) languageObj : "";
        parameters.language = language;
        parameters.body = body;
        
        // 解析textCode提取user_prompt字段
        try {
            // textCode is expected to be a JSON array of parts. The first part whose type is
            // "text" supplies value.input as the user prompt, and the break ignores any later text
            // parts. Example: [{"type":"text","value":{"input":"hi"}}] sets the prompt to "hi". A
            // malformed array is only logged, and the prompt is left as it was.
            JSONArray textCodeArray = JSON.parseArray(textCode);
            for (int i = 0; i < textCodeArray.size(); i++) {
                JSONObject item = textCodeArray.getJSONObject(i);
                if ("text".equals(item.getString("type"))) {
                    JSONObject value = item.getJSONObject("value");
                    if (value != null) {
                        body.setUserPrompt(value.getString("input"));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            log.warn("parse textCode for user_prompt failed", e);
        }
        // 如果user_prompt为空，使用task字段作为兜底
        if (StringUtils.isBlank(body.getUserPrompt()) && StringUtils.isNotBlank(body.getTask())) {
            body.setUserPrompt(body.getTask());
        }
        
        // The stream process type is chosen after the prompt is filled in, so the body passed here
        // already contains it.
        parameters.chatStreamProcessType =
                PostProcessUtil.chatStreamProcessType(project, body.getTask(), agentId, language, body);
        // A new trace id per request ties together the request headers, the error models and the
        // feedback entries below.
        String traceId = TsBotServiceUtil.getNewTraceId();
        parameters.traceId = traceId;
        String url = TsBotServiceUtil.getChatGetAnswerUrl();
        // Output state is initialized before the branch, so both the code-agent path and the SSE
        // path start from it.
        AgentService.getInstance(project).initBeforeOutput(agentId, parameters);
        // code agent 调用通路进行分离
        if (AgentUtil.isCodeAgent(agentId)) {
            final String httpProxy = ProxyHelper.getPluginHttpProxyUrl();
            final String httpProxyNoProxyFor = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();
            if (!StringUtils.equals(httpProxy, CodeAgentKernelService.getInstance(project).getHttpProxyCache())
                    || !StringUtils.equals(httpProxyNoProxyFor, CodeAgentKernelService.getInstance(project).getHttpProxyNoProxyForCache())) {
                log.info("proxy need refresh");
                final ConfigInfo configInfo = new ConfigInfo();
                configInfo.setProxy(httpProxy);
                configInfo.setNoProxy(httpProxyNoProxyFor);
                CodeAgentKernelService.getInstance(project).refreshKernelConfig(null, configInfo);
                CodeAgentKernelService.getInstance(project).setHttpProxyCache(httpProxy);
                CodeAgentKernelService.getInstance(project).setHttpProxyNoProxyForCache(httpProxyNoProxyFor);
            }

            // The kernel call receives every request argument plus the answer URL. The early
            // return means none of the SSE error handling below applies to code agents.
            CodeAgentKernelService.getInstance(project).callAgentKernel(
                textCode, agentId, body, inline, startTime, chatMessageManager,
                parameters, TsBotServiceUtil.getChatGetAnswerUrl(), taskParameters, sessionId);
            return;
        }

        // Non-agent path: a user-prompt telemetry dot is sent, then the request headers and body
        // are recorded on the feedback service so a later feedback report can include them.
        AgentService.getInstance(project).sendOtDotUserPrompt(project, textCode, body);

        FeedBackService.getInstance(project).setRequestHeaderAndBody(
            LoginService.handleHeaders(traceId, AgentType.AGENT_CHAT), body);
        // The git URL is set on the shared RequestService just before the call, so the request can
        // pick it up.
        RequestService.getInstance().setGitUrl(CodeHubProcessUtils.getGitUrl(project));
        // The SSE POST passes each received chunk to startInStreamAdapter. A failure while
        // handling a chunk becomes a generic error notice with the trace id; the question is then
        // closed with afterQuestion(false) and a finish dot is sent.
        RequestService.getInstance().applySseSyncPostForChat(project, traceId, url, JSON.toJSONString(body),
                message -> {
                    try {
                        // 处理流式数据
                        startInStreamAdapter(message, textCode, agentId, body, inline, parameters, startTime, chatMessageManager);
                    } catch (Exception e) {
                        log.error("get answer error. ", e);
                        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
                        errorInfoModel.setTraceId(traceId);
                        errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(false);
                        AgentService.getInstance(project).sendOtDotUserPromptFinish(project, textCode, body);
                    }
                },
                // 错误处理
                error -> {
                    String errorMessage = error.getMessage();
                    log.error(errorMessage);
                    ErrorInfoModel errorInfoModel = new ErrorInfoModel();
                    errorInfoModel.setTraceId(traceId);
                    errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
                    ToolkitErrorResponse errorResponse;
                    try {
                        errorResponse = JSON.parseObject(errorMessage, ToolkitErrorResponse.class);
                        // 添加失败日志
                        FeedBackService.getInstance(project)
                                .addError("URL: " + errorResponse.getUrl() + " HTTP CODE: " + errorResponse.getStatusCode()
                                        + "; " + JSONObject.toJSONString(errorResponse.getResponsebody()));
                    } catch (Exception e) {
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                        if (ObjectUtils.isNotEmpty(errorMessage) && errorMessage.contains("Connection timed out")) {
                            errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.time.out"));
                            errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
                        }
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        return;
                    }
                    AgentService.getInstance(project).sendOtDotUserPromptFinish(project, textCode, body);

                    // When handleErrorResponse throws, handleChatException produces the
                    // user-facing message and the handler returns, so only that message is shown.
                    if (ObjectUtils.isNotEmpty(errorResponse) && ObjectUtils.isNotEmpty(
                        errorResponse.getResponsebody())) {
                        try {
                            handleErrorResponse(traceId, errorResponse.getStatusCode(),
                                JSON.toJSONString(errorResponse.getResponsebody()), RequestTask.CHAT_REQUEST.getType(),
                                project, chatMessageManager, inline);
                        } catch (ChatException e) {
                            chatMessageManager.handleChatException(project, body.getQuestion(), e, body.getTask());
                            return;
                        }
                    }

                    // DNS failure gets the "check domain" text, and the URL is added to the
                    // feedback log.
                    if (error instanceof UnknownHostException) {
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail.check.romain"));
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        FeedBackService.getInstance(project).addError(
                            "URL: " + url + " Error: instanceof UnknownHostException; " + errorMessage);
                        return;
                    }
                    // A timeout exception and a limited status code are both shown as the
                    // rate-limit message.
                    if (error instanceof TimeoutException || TsBotServiceUtil.isLimitedStatusCode(error)) {
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.limit"));
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        FeedBackService.getInstance(project).addError(
                            "URL: " + url + " Error: isLimitedStatusCode; " + errorMessage);
                        return;
                    }
                    // A whitelist rejection detected by TsBotServiceUtil gets its own localized
                    // message.
                    if (TsBotServiceUtil.isNotWhileList(error)) {
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail.not.whitelist"));
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        FeedBackService.getInstance(project)
                                .addError("URL: " + url + " Error: isNotWhileList; " + errorMessage);
                        return;
                    }
                    // A frequency limit reported with the NOT_WHITELIST status has already been
                    // shown by handleErrorResponse through sendShowErrorTipAndDone, so the handler
                    // returns without a second notice.
                    if (ObjectUtils.isNotEmpty(errorResponse)
                            && errorResponse.getStatusCode() == HttpStatusCode.NOT_WHITELIST.getCode()
                            && ErrorCode.REQUEST_FREQUENCY_LIMIT.getCode()
                                    .equals(errorResponse.getResponsebody().getString("error_code"))) {
                        return;
                    }
                    // Fallback: a generic network error is shown. The error text is then parsed
                    // once more for the feedback log and handleErrorResponse consulted again.
                    // afterQuestion(false) is published only if nothing there returns first.
                    errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                    errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
                    chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                    try {
                        errorResponse = JSON.parseObject(errorMessage, ToolkitErrorResponse.class);
                        FeedBackService.getInstance(project)
                                .addError("URL: " + errorResponse.getUrl() + " HTTP CODE: " + errorResponse.getStatusCode()
                                        + "; " + JSONObject.toJSONString(errorResponse.getResponsebody()));
                    } catch (Exception e) {
                        // 错误日志存在多个溯源类型，解析可能存在失败场景，解析失败时改为走兜底策略
                        errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                        if (ObjectUtils.isNotEmpty(errorMessage) && errorMessage.contains("Connection timed out")) {
                            errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.time.out"));
                            errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
                        }
                        chatMessageManager.notificationErrorMessage(errorInfoModel, textCode, false, body);
                        return;
                    }
                    if (ObjectUtils.isNotEmpty(errorResponse) && ObjectUtils.isNotEmpty(
                        errorResponse.getResponsebody())) {
                        try {
                            handleErrorResponse(traceId, errorResponse.getStatusCode(),
                                JSON.toJSONString(errorResponse.getResponsebody()), RequestTask.CHAT_REQUEST.getType(),
                                project, chatMessageManager, inline);
                        } catch (ChatException e) {
                            chatMessageManager.handleChatException(project, body.getQuestion(), e, body.getTask());
                            return;
                        }
                    }
                    project.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(false);
                }, I18nBundle.message("chat.generation.task.title"),
                ChatRequestType.CHAT_REQUEST.getType(), (String) taskParameters.get("maas_type"));
    }

    @Override
    public void deleteQueueStatus(Project project, String sessionId) {
        // 删除指定会话的排队状态
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (ChatMessageManager.getInstance(project).getPollTaskIdMap().containsKey(sessionId)) {
                QueueMessageInfo info = ChatMessageManager.getInstance(project).getPollTaskIdMap().get(sessionId);
                deleteQueueModelId(project, info.getModelId(), info.getPollTaskId());
                ChatMessageManager.getInstance(project).getPollTaskIdMap().remove(sessionId);
            }
        });
    }

    @Override
    public void deleteQueueStatus(Project project) {
        // 删除所有会话的排队状态
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Every known session is deleted remotely, one after another on the same pooled
            // thread, and only then is the local map cleared.
            ChatMessageManager.getInstance(project).getPollTaskIdMap().forEach((sessionId, info) -> {
                deleteQueueModelId(project, info.getModelId(), info.getPollTaskId());
            });
            ChatMessageManager.getInstance(project).getPollTaskIdMap().clear();
        });
    }

    /**
     * Sends a DELETE to the queue-status endpoint with model and task_id query parameters, a new
     * trace id and the inference-hub agent type header. It never throws: failures are logged.
     */
    private void deleteQueueModelId(Project project, String modelId, String taskId) {
        try {
            // 构建URL
            String queueStatusUrl = TsBotServiceUtil.getQueueStatusUrl();

            Map<String, String> queueStatusHeaders = new HashMap<>();
            // 生成新的trace ID
            queueStatusHeaders.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            queueStatusHeaders.put("Agent-Type", AgentType.INFERHUB_AGENT.getType());

            URIBuilder uriBuilder = new URIBuilder(queueStatusUrl);
            // The insertion-ordered map keeps the query order model, then task_id; each value is a
            // one-element list because the request API accepts several values per key.
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put("model", new ArrayList<String>() {
                        {
                            add(modelId);
                        }
                    });
                    put("task_id", new ArrayList<String>() {
                        {
                            add(taskId);
                        }
                    });
                }
            };

            // 添加重试机制：最多尝试3次
            int maxRetryCount = 3;
            boolean success = false;
            
            for (int retryCount = 0; retryCount < maxRetryCount && !success; retryCount++) {
                // 调用客户端请求，设置请求头
                Optional<HttpResponse> response = LoginService.getInstance().syncDelete(
                        project, uriBuilder.build().toString(), queueStatusHeaders, params);

                if (response.isPresent() && OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                    success = true;
                    break;
                }
            }

            // After three failed attempts the failure is only logged; callers get no signal.
            if (!success) {
                log.error("[QUEUE] Delete queue status error:taskId:{},modelId:{}.", taskId, modelId);
                return;
            }

            // 调试日志
            log.debug("[QUEUE] Delete queue status success:taskId:{},modelId:{}.", taskId, modelId);
        } catch (Exception e) {
            log.error("[QUEUE] Delete queue status error {}", e.getMessage());
        }
    }

    @Override
    public void stopPolling(@NotNull Project project) {
        // stop all polling
        ChatMessageManager.getInstance(project).getScheduledTaskMap().forEach((sessionId, scheduledTask) -> {
            // 安全地获取当前任务
            ScheduledFuture<?> current = scheduledTask.getAndSet(null);
            if (current != null && !current.isDone()) {
                current.cancel(false);
            }
        });
        ChatMessageManager.getInstance(project).getScheduledTaskMap().clear();
    }

    @Override
    public void stopPolling(@NotNull Project project, String sessionId) {
        // 停止轮询
        String key = StringUtils.defaultString(sessionId);
        AtomicReference<ScheduledFuture<?>> scheduledTask = ChatMessageManager.getInstance(project)
                .getScheduledTaskMap().get(key);
        // A missing entry is normal when the poll has already stopped itself and removed its key
        // before this call.
        if (scheduledTask == null) {
            log.warn("[QUEUE] scheduledTask not found for key: {}", key);
            return;
        }

        // cancel(false) matters because poll tasks call this method from inside their own run;
        // interrupting would break the rest of that run.
        ScheduledFuture<?> current = scheduledTask.getAndSet(null);
        if (current != null && !current.isDone()) {
            current.cancel(false);
        }

        // 从 map 中移除
        ChatMessageManager.getInstance(project).getScheduledTaskMap().remove(key);
    }

    @Override
    public void stopPolling(@NotNull Project project, String sessionId, boolean isManualStop) {
        // A manual stop also records a queue-end event with status "canceled" and reason "manual",
        // but only if a queue start was logged earlier.
        stopPolling(project, sessionId);
        if (isManualStop) {
            log.info("[QUEUE] Manual stop polling for sessionId: {}", sessionId);
            QueueStatusResponse queueStatusResponse = new QueueStatusResponse();
            queueStatusResponse.setErrorMsg("manual");
            logQueueEnd(sessionId, queueStatusResponse, "canceled");
        }
    }

    @Override
    public void startPolling(@NotNull Project project, @NotNull String modelId, String sessionId,
                             Runnable onComplete, boolean inline) {
        // Removing the dashes from a random UUID gives a 32-character id. It identifies this
        // question's queue slot for every status check and for the later delete.
        String pollTaskId = UUID.randomUUID().toString().replaceAll("-", "");

        // 初始化调度任务引用
        AtomicReference<ScheduledFuture<?>> scheduledTask = new AtomicReference<>();
        // The reference is registered before the future exists and filled in at the end of this
        // method. A stop that arrives in between finds a null reference and cancels nothing. The
        // first run, which starts at once, waits until the reference is filled in.
        CountDownLatch futureStored = new CountDownLatch(1);
        // The reference is registered under defaultString(sessionId), so stopPolling(project,
        // null) finds the same entry.
        ChatMessageManager.getInstance(project).getScheduledTaskMap().put(StringUtils.defaultString(sessionId),
                scheduledTask);

        // 获取 JsonObject
        JSONObject jsonObjectFromWebview = ChatMessageManager.getInstance(project).getJsonObjectFromWebview();
        JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
        JSONArray globalContextList = moduleInfo != null ? moduleInfo.getJSONArray("globalContextList") : null;
        Object agentIdObject = jsonObjectFromWebview.get("agentId");
        // A missing agentId falls back to the default agent when the message parts are built.
        final JSONArray messages = getMessages(project, agentIdObject != null ? agentIdObject.toString() : AgentUtil.getDefaultAgent());
        final ReferenceHandler referenceHandler = new ReferenceHandler();
        // The reference handler turns the messages into a parts array; the "text" of its first
        // element later serves as the session's queue title.
        JSONArray partsArray = referenceHandler.handleReference(messages, new HashMap<>());

        // 执行轮询任务
        ScheduledFuture<?> future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                () -> {
                    try {
                        futureStored.await();
                        QueueStatusResponse queueStatusResponse = QueueUtils.checkQueueStatus(
                                project, pollTaskId, modelId);
                        // An ERROR status stops polling and shows the server's error code, message
                        // and detail, after which the question is finished.
                        if (queueStatusResponse != null && QueueStatusEnum.ERROR.getType()
                                .equals(queueStatusResponse.getStatus())) {
                            // 排队出错则停止轮询
                            stopPolling(project, sessionId);

                            ChatMessageManager.getInstance(project)
                                    .sendShowErrorTipAndDone(
                                            queueStatusResponse.getErrorCode(),
                                            queueStatusResponse.getErrorMsg(),
                                            queueStatusResponse.getErrorDetail(),
                                            inline);
                            return;
                        }
                        // A null response counts as success, so the question goes ahead as if
                        // there were no queue.
                        boolean isSuccess = queueStatusResponse == null || QueueStatusEnum.WORKING.getType()
                                .equals(queueStatusResponse.getStatus());
                        // For any status except QUEUE_FULL, queue info is stored in pollTaskIdMap
                        // so later stops and deletes can find the task id. A QUEUE_FULL status
                        // writes to the separate full maps instead. Each run replaces the previous
                        // entry with a new object.
                        if (queueStatusResponse != null && !QueueStatusEnum.QUEUE_FULL.getType()
                            .equals(queueStatusResponse.getStatus())) {
                            QueueMessageInfo queueMessageInfo = new QueueMessageInfo(
                                    modelId, pollTaskId, globalContextList, partsArray);
                            ChatMessageManager.getInstance(project).getPollTaskIdMap()
                                    .put(StringUtils.defaultString(sessionId), queueMessageInfo);

                            JSONArray userTaskArray = queueMessageInfo.getPartsArray();
                            // The title comes from the first part; an empty parts array makes
                            // getJSONObject(0) throw, which the catch below treats as a poll
                            // failure.
                            JSONObject userTask = userTaskArray.getJSONObject(0);
                            ChatMessageManager.getInstance(project).getQueueSessionTitleCache()
                                .put(StringUtils.defaultString(sessionId), userTask.getString("text"));
                        }
                        if (queueStatusResponse != null && QueueStatusEnum.QUEUE_FULL.getType()
                            .equals(queueStatusResponse.getStatus())) {
                            QueueMessageInfo queueMessageInfo = new QueueMessageInfo(
                                    modelId, pollTaskId, globalContextList, partsArray);
                            ChatMessageManager.getInstance(project).getPollFullTaskIdMap()
                                    .put(StringUtils.defaultString(sessionId), queueMessageInfo);

                            JSONArray userTaskArray = queueMessageInfo.getPartsArray();
                            JSONObject userTask = userTaskArray.getJSONObject(0);
                            ChatMessageManager.getInstance(project).getQueueSessionTitleFullCache()
                                .put(StringUtils.defaultString(sessionId), userTask.getString("text"));
                        }

                        // On success the queue banner is hidden in whichever panel asked, polling
                        // stops and completion is logged. The entry written in this same run is
                        // marked as answering, then onComplete runs on the scheduler thread to
                        // send the question.
                        if (isSuccess) {
                            // 任务已完成处理
                            if (inline) {
                                hideInlineQueueStatus(project, sessionId);
                            } else {
                                hideChatQueueStatus(project, sessionId);
                            }
                            stopPolling(project, sessionId);
                            logQueueEnd(sessionId, queueStatusResponse, "completed");
                            if (onComplete != null) {
                                if (StringUtils.isNotBlank(sessionId) && Objects.nonNull(queueStatusResponse)) {
                                    QueueMessageInfo queueMessageInfo =
                                            ChatMessageManager.getInstance(project).getPollTaskIdMap().get(sessionId);
                                    queueMessageInfo.setAnswering(true);
                                }

                                // 成功回调执行提问操作
                                onComplete.run();
                            }
                        } else {
                            // 任务未结束或未完成
                            boolean isWaiting = QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus());
                            JSONObject jsonObject = QueueUtils.getQueueJsonObject(
                                    sessionId, isWaiting, queueStatusResponse);

                            // 发送排队状态
                            if (inline) {
                                InlineChatService.getInstance(project).getPanel().postRawMessage(
                                        JSON.toJSONString(jsonObject));
                            } else {
                                ChatMessageManager.getInstance(project).sendChatMessage(
                                        JSON.toJSONString(jsonObject), false, false);
                                // The queue-start event is recorded only for the chat panel, not
                                // for inline chat.
                                logQueueStart(sessionId, queueStatusResponse);
                            }
                            // Any state other than WAITING or WORKING, QUEUE_FULL for example, is
                            // shown once. Polling then stops, and the end is logged as "abnormal"
                            // with the QUEUE_FULL type as the reason.
                            if (!isWaiting) {
                                stopPolling(project, sessionId);
                                queueStatusResponse.setErrorMsg(QueueStatusEnum.QUEUE_FULL.getType());
                                logQueueEnd(sessionId, queueStatusResponse, "abnormal");
                            }
                        }
                    } catch (Exception e) {
                        // The exception message is logged and used as the end reason. Cleanup sits
                        // in its own try, so onComplete still runs if cleanup throws, and the
                        // question is sent even when the queue check failed.
                        log.error("[QUEUE]Poll failed error {}", e.getMessage());
                        // 任务已结束处理
                        try {
                            if (inline) {
                                hideInlineQueueStatus(project, sessionId);
                            } else {
                                hideChatQueueStatus(project, sessionId);
                            }
                            stopPolling(project, sessionId);
                            QueueStatusResponse queueStatusResponse = new QueueStatusResponse();
                            queueStatusResponse.setErrorMsg(e.getMessage());
                            logQueueEnd(sessionId, queueStatusResponse, "abnormal");
                        } catch (Exception ex) {
                            log.error("stopPolling error e:", ex);
                        }

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }, 0, 5, TimeUnit.SECONDS);
        // The future is stored before the latch opens; reversing these two lines would let the
        // first run proceed with an empty reference.
        scheduledTask.set(future);
        futureStored.countDown();
    }

    private void hideInlineQueueStatus(Project project, String sessionId) {
        // The single-argument getQueueJsonObject builds the message that hides the queue status
        // for this session.
        JSONObject queueJsonObject = QueueUtils.getQueueJsonObject(sessionId);
        InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(queueJsonObject));
    }

    private void hideChatQueueStatus(Project project, String sessionId) {
        JSONObject queueJsonObject = QueueUtils.getQueueJsonObject(sessionId);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(queueJsonObject), false, false);
    }

    private void logQueueStart(String sessionId, QueueStatusResponse queueStatusResponse) {
        // Runs on the pool. The first recorded call stores initial_position and emits
        // request_queue_start; later calls only overwrite final_position, so it holds the latest
        // position seen. end_status is refreshed on every call.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (queueStatusResponse == null) {
                return;
            }
            try {
                OtlpContext userPrompt = OtlpService.instance(sessionId).getUserPrompt();
                userPrompt.getAttributes().put("end_status", queueStatusResponse.getStatus());
                Long initialPosition = userPrompt.getAttributes().build().get(AttributeKey.longKey("initial_position"));

                if (initialPosition == null) {
                    userPrompt.getAttributes().put("initial_position", queueStatusResponse.getQueuePosition());
                    OtlpService.instance(sessionId).requestQueueStart("request_queue_start", userPrompt);
                } else {
                    userPrompt.getAttributes().put("final_position", queueStatusResponse.getQueuePosition());
                }
            } catch (Exception e) {
                log.error("logQueueStart error e: {}", e.getMessage());
            }
        });
    }

    private void logQueueEnd(String sessionId, QueueStatusResponse queueStatusResponse, String endStatus) {
        // Nothing is emitted unless initial_position was recorded, so sessions that never waited
        // produce no end event. A "completed" end forces final_position to 0; other ends keep the
        // last position seen.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (queueStatusResponse == null) {
                return;
            }
            boolean isSuccess = Objects.equals(endStatus, "completed");
            try {
                OtlpContext userPrompt = OtlpService.instance(sessionId).getUserPrompt();
                Long initialPosition = userPrompt.getAttributes().build().get(AttributeKey.longKey("initial_position"));
                if (initialPosition == null) {
                    return;
                }

                userPrompt.getAttributes().put("is_success", isSuccess);
                userPrompt.getAttributes().put("end_reason", queueStatusResponse.getErrorMsg());
                if (isSuccess) {
                    userPrompt.getAttributes().put("final_position", 0L);
                    userPrompt.getAttributes().put("end_status", endStatus);
                } else {
                    Long finalPosition = userPrompt.getAttributes().build().get(AttributeKey.longKey("final_position"));
                    if (finalPosition != null) {
                        userPrompt.getAttributes().put("final_position", finalPosition.longValue());
                    }
                }

                // The queue start time is parsed with second precision in the default time zone.
                // Example: a start of 10:00:00 and a current time of 10:00:12.400 give about 12400
                // ms. Creating a new formatter per call avoids sharing SimpleDateFormat, which is
                // not thread-safe.
                String queueStartTime = userPrompt.getAttributes().build().get(AttributeKey.stringKey("event.timestamp"));
                if (queueStartTime != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long totalDurationMs = System.currentTimeMillis() - sdf.parse(queueStartTime).getTime();
                    userPrompt.getAttributes().put("total_duration_ms", totalDurationMs);
                }
                OtlpService.instance(sessionId).requestQueueEnd("request_queue_end", userPrompt);
            } catch (Exception e) {
                log.error("logQueueEnd error e: {}", e.getMessage());
            }
        });
    }


    @Override
    public void startPollingWithSubmit(@NotNull Project project, String sessionId,
                                       Runnable onComplete, boolean inline) {
        // Resumes polling for a question already queued in this session. Without stored queue info
        // the wait is over, so onComplete runs at once and no poll is scheduled.
        QueueMessageInfo queueMessageInfoHis = ChatMessageManager.getInstance(project).getPollTaskIdMap().get(sessionId);
        log.info("startPollingWithSubmit queueMessageInfoHis: {}", queueMessageInfoHis);
        // 任务已经结束则停止轮询并进行提问
        if (queueMessageInfoHis == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        // The stored task id keeps the original queue slot, while the model id is the one
        // currently selected.
        String pollTaskId = queueMessageInfoHis.getPollTaskId();
        String modelId = ChatMessageManager.getInstance(project).getCurrentSelectModelId();
        // 初始化调度任务引用
        AtomicReference<ScheduledFuture<?>> scheduledTask = new AtomicReference<>();
        ChatMessageManager.getInstance(project).getScheduledTaskMap().put(StringUtils.defaultString(sessionId),
                scheduledTask);

        ScheduledFuture<?> future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                () -> {
                    try {
                        QueueStatusResponse queueStatusResponse = QueueUtils.checkQueueStatus(
                                project, pollTaskId, modelId);
                        log.debug("queueStatusResponse: {}", queueStatusResponse);
                        if (queueStatusResponse != null && QueueStatusEnum.ERROR.getType()
                                .equals(queueStatusResponse.getStatus())) {
                            stopPolling(project, sessionId);
                            ChatMessageManager.getInstance(project).sendShowErrorTipAndDone(
                                            queueStatusResponse.getErrorCode(),
                                            queueStatusResponse.getErrorMsg(),
                                            queueStatusResponse.getErrorDetail(),
                                            inline);
                            return;
                        }
                        boolean isSuccess = queueStatusResponse == null || QueueStatusEnum.WORKING.getType()
                                .equals(queueStatusResponse.getStatus());
                        // Entries written here carry empty context and parts arrays and the
                        // questionSubmit flag, unlike those from startPolling. This path posts no
                        // hide message and no telemetry.
                        if (queueStatusResponse != null && !QueueStatusEnum.QUEUE_FULL.getType()
                                .equals(queueStatusResponse.getStatus())) {
                            QueueMessageInfo queueMessageInfo = new QueueMessageInfo(
                                    modelId, pollTaskId, new JSONArray(), new JSONArray());
                            queueMessageInfo.setQuestionSubmit(true);
                            ChatMessageManager.getInstance(project).getPollTaskIdMap()
                                    .put(StringUtils.defaultString(sessionId), queueMessageInfo);
                        }

                        // On success polling stops, the entry written this run is marked as
                        // answering when the session id is not blank, and onComplete sends the
                        // question.
                        if (isSuccess) {
                            stopPolling(project, sessionId);
                            if (onComplete != null) {
                                if (StringUtils.isNotBlank(sessionId)) {
                                    QueueMessageInfo queueMessageInfo =
                                            ChatMessageManager.getInstance(project).getPollTaskIdMap().get(sessionId);
                                    queueMessageInfo.setAnswering(true);
                                }

                                // 成功回调执行提问操作
                                onComplete.run();
                            }
                        } else {
                            // 任务未结束或未完成
                            boolean isWaiting = QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus());
                            JSONObject jsonObject = QueueUtils.getQueueJsonObject(
                                    sessionId, isWaiting, queueStatusResponse);
                            ChatMessageManager.getInstance(project).sendChatMessage(
                                    JSON.toJSONString(jsonObject), false, false);
                            // Any non-waiting, non-working status is posted, and then polling
                            // stops without running onComplete.
                            if (!isWaiting) {
                                stopPolling(project, sessionId);
                            }
                        }
                    } catch (Exception e) {
                        log.error("[QUEUE]Submit poll failed error {}", e.getMessage());
                        // A failed check stops polling and still runs onComplete, so the submit
                        // goes through.
                        stopPolling(project, sessionId);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }, 0, 5, TimeUnit.SECONDS);
        scheduledTask.set(future);
    }

    /**
     * When the webview "value" is a plain string, as in a tool-confirmation reply, it is wrapped
     * as [{"type":"text","content":value}]. Otherwise the value array goes through
     * ChatMessageUtil.getContexts, and the second half of the returned pair is used. Errors give
     * an empty array.
     */
    private JSONArray getMessages(Project project, String agentId) {
        try {
            if (ChatMessageManager.getInstance(project).getJsonObjectFromWebview().get("value")
                    instanceof String) {
                final JSONArray toolConfirmRes = new JSONArray();
                final JSONObject confirmText = new JSONObject();
                confirmText.put("type", "text");
                confirmText.put("content",
                    ChatMessageManager.getInstance(project).getJsonObjectFromWebview().get("value").toString());
                toolConfirmRes.add(confirmText);
                return toolConfirmRes;
            }

            final JSONArray valueArray = ChatMessageManager.getInstance(project).getJsonObjectFromWebview()
                    .getJSONArray("value");
            final Pair<Long, JSONArray> handledContent =
                    ChatMessageUtil.getContexts(project, valueArray, false, agentId);

            return handledContent.getSecond();
        } catch (Exception e) {
            log.error("get message failed!");
        }
        return new JSONArray();
    }

    /**
     * 处理响应，遇到拒绝访问、限流、白名单或已知错误码时抛出 ChatException
     */
    private static JSONObject handleErrorResponse(@NotNull String traceId, int statusCode, String responseBody, String requestTask,
            Project project, ChatMessageManager chatMessageManager, boolean inline) throws ChatException {
        // Checks run in this order. Access denied always throws. A limited status throws only
        // while a chat id is being parsed. NOT_WHITELIST with the frequency-limit code shows a tip
        // and returns without throwing. A null body throws. NOT_WHITELIST with a code outside
        // WHITE_LIST_ERROR_CODE throws the whitelist message. Any remaining non-empty error_code
        // throws with its code and message. Example: status 200 with {"chat_id":"x"} returns the
        // parsed body.
        JSONObject jsonObj = JSON.parseObject(responseBody);
        String errorCode = null;
        String errorMsg = null;
        if (jsonObj != null) {
            errorCode = jsonObj.getString("error_code");
            errorMsg = jsonObj.getString("error_msg");
        }

        // 当拒绝访问时抛出异常
        if (statusCode == HttpStatusCode.ACCESS_DENIED.getCode()) {
            throw new ChatException(traceId, ChatI18nBundle.message("not.authorized"));
        }
        // 当限流时抛出异常
        if (statusCode == HttpStatusCode.LIMITED_REQUEST.getCode()
                && RequestTask.PARSE_CHAT_ID.getType().equals(requestTask)) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.limit"));
        }
        // 请求频率受限
        if (statusCode == HttpStatusCode.NOT_WHITELIST.getCode()
                && ErrorCode.REQUEST_FREQUENCY_LIMIT.getCode().equals(errorCode)) {
            // 展示错误信息
            chatMessageManager.sendShowErrorTipAndDone(errorCode, errorMsg, jsonObj, inline);
            return jsonObj;
        }
        if (jsonObj == null) {
            throw new ChatException(traceId, ChatI18nBundle.message("request.fail"));
        }
        // A whitelist error code listed in WHITE_LIST_ERROR_CODE falls through to the generic
        // error_code check below.
        if (statusCode == HttpStatusCode.NOT_WHITELIST.getCode()) {
            // 白名单报错
            if (!ErrorCode.WHITE_LIST_ERROR_CODE.contains(errorCode)) {
                throw new ChatException(traceId, ChatI18nBundle.message("request.fail.not.whitelist"));
            }
        }
        if (StringUtil.isNotEmpty(errorCode)) {
            log.error("Request error, response is: {}", responseBody);
            throw new ChatException(traceId, errorCode, errorMsg);
        }
        return jsonObj;
    }

    /**
     * doing the Stream Server-Sent Events.
     *
     * @param message sse stream event
     */
    private void startInStreamAdapter(@NotNull ByteBuffer message, @NotNull String text, String agentId,
                                      QuestionBodyData body, boolean inline, ChatInStreamParameters parameters,
                                      long startTime, ChatMessageManager chatMessageManager) throws IOException {
        log.info("chat answering");
        // After a stop the manager is done, so later SSE chunks are discarded here without being
        // parsed.
        if (chatMessageManager.isDone()) {
            return;
        }

        // 处理流
        try (InputStream inputStream = new ByteArrayInputStream(message.array())) {
            // 解析流
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                chatMessageManager.startInStream(reader, text, agentId, body, inline, startTime, chatMessageManager, parameters);
            } catch (NumberFormatException e) {
                // 异常捕获，处理编码异常情况
                log.error("Exception capture and handling of character breakage in equal sign encoding");
            }
        }
        // If the stream broke before any answer id was assigned and no error was sent yet, the
        // request is marked done and a single generic failure is shown.
        if (StringUtil.isEmpty(parameters.answerId) && parameters.isBreak && !parameters.isErrorSend) {
            chatMessageManager.setDone(true);
            chatMessageManager.notificationErrorMessage(parameters.traceId,
                    ChatI18nBundle.message("request.fail"), text, false,
                    body.getTask());
            log.error("answerId is null: " + text);
        }
    }

    @Override
    public void getKnowledgeRepoList(@NotNull Project project, String messageValue, boolean inline) {
        // The reply is preset with an empty object, and the finally block always posts it, so the
        // webview gets an answer even after an empty response, a non-2xx status or an exception.
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_KNOWLEDGE_REPO_LIST.getType());
        chatMessage.setValue(JSON.toJSONString(new JSONObject()));
        try {
            final JSONObject jsonObject = JSON.parseObject(messageValue);
            // Example: {"pageNum":"1","pageSize":"10","searchText":"go"} becomes page_num=1,
            // page_size=10 and kb_info=go in snake_case mode.
            final String pageNumber = jsonObject.getString("pageNum");
            final String pageSize = jsonObject.getString("pageSize");
            final String searchText = jsonObject.getString("searchText");
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_KNOWLEDGE_REPO_LIST_URL);
            Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(pageNumber);
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(pageSize);
                        }
                    });
                    put(KB_INFO_PARAM, new ArrayList<String>() {
                        {
                            add(searchText);
                        }
                    });
                }
            };
            // 调用客户端请求，设置请求头
            Optional<HttpResponse> response = LoginService.getInstance().syncGet(
                    project, url, headers, params);

            if (response.isEmpty()) {
                log.error("Get knowledge repo list failed, response is empty!");
                return;
            }
            log.info("Get chat knowledge repo list. response code:{}, response:{}", response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            // Only an accepted status replaces the empty value with the total and list pulled from
            // the body.
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                final JSONObject result = ChatMessageUtil.getTotalAndListFromResponse(response.get().getBodyAsString());
                chatMessage.setValue(JSON.toJSONString(result));
            }
        } catch (Exception e) {
            log.error("Get knowledge repo list error: " + e.getMessage());
        } finally {
            // Ensure that messages are sent in all cases, including during failure
            final String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(project).getPanel().postRawMessage(jsonMessage);
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
            }
        }
    }

    @Override
    public void getAssetList(@NotNull Project project, String messageValue, boolean inline) {
        // Built like getKnowledgeRepoList. The webview's "sn" goes out as the knowledge-base id
        // parameter and searchText under "name"; the finally block always posts a reply.
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_ASSET_LIST.getType());
        chatMessage.setValue(JSON.toJSONString(new JSONObject()));
        try {
            final JSONObject jsonObject = JSON.parseObject(messageValue);
            final String pageNumber = jsonObject.getString("pageNum");
            final String pageSize = jsonObject.getString("pageSize");
            final String kbSn = jsonObject.getString("sn");
            final String searchText = jsonObject.getString("searchText");
            final String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_ASSET_LIST_URL);
            final Map<String, String> headers = TsBotServiceUtil.getRagHeaders();
            final LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put(PAGE_NUM_PARAM, new ArrayList<String>() {
                        {
                            add(pageNumber);
                        }
                    });
                    put(PAGE_SIZE_PARAM, new ArrayList<String>() {
                        {
                            add(pageSize);
                        }
                    });
                    put(KBSN_PARAM, new ArrayList<String>() {
                        {
                            add(kbSn);
                        }
                    });
                    put(ASSET_NAME_PARAM, new ArrayList<String>() {
                        {
                            add(searchText);
                        }
                    });
                }
            };
            // 调用客户端请求，设置请求头
            final Optional<HttpResponse> response = LoginService.getInstance().syncGet(
                    project, url, headers, params);

            if (response.isEmpty()) {
                log.error("Get asset list failed, response is empty!");
                return;
            }
            log.info("Get chat knowledge asset list. response code:{}, response:{}", response.get().getStatusCode(),
                    LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
            if (OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                final JSONObject result = ChatMessageUtil.getTotalAndListFromResponse(response.get().getBodyAsString());
                chatMessage.setValue(JSON.toJSONString(result));
            }
        } catch (Exception e) {
            log.error("Get assert list error: " + e.getMessage());
        } finally {
            // Ensure that messages are sent in all cases, including during failure
            final String jsonMessage = JSON.toJSONString(chatMessage);
            if (inline) {
                InlineChatService.getInstance(project).getPanel().postRawMessage(jsonMessage);
            } else {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
            }
        }
    }

    /**
     * A workspace process type overrides the card type with a fixed workspace value; any other
     * type keeps the menu task.
     */
    public static String getCardType(@NotNull String menuTask,
                                     ChatStreamProcessType processType) {
        if (ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS.equals(processType)) {
            return "workspace-keyword-extract";
        }
        if (ChatStreamProcessType.WORKSPACE_CHAT_PROCESS.equals(processType)) {
            return "workspace-chat";
        }
        return menuTask;
    }

    @Override
    public void getContextUsage(@NotNull Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_CONTEXT_USAGE.getType());
        try {
            // Returns without posting anything when there is no response or the status is
            // rejected; the RAG setting is then left unchanged.
            Optional<HttpResponse> response = getUserUsage(project);
            if (response.isEmpty()) {
                log.error("getContextUsage is empty!");
                return;
            }
            if (!OkHttpUtil.checkResponseCode(response.get().getStatusCode())) {
                return;
            }
            // The raw usage body is forwarded unchanged, then parsed again locally for the trial
            // tip and the RAG toggle.
            jsonObject.put("value", response.get().getBodyAsString());
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            chatMessageManager.sendChatMessage(JSON.toJSONString(jsonObject), false, false);

            StatisticsPluginInfo info = JSON.parseObject(response.get().getBodyAsString(),
                StatisticsPluginInfo.class);
            showTrialTip(project, info != null && info.getPackageInfo() != null
                ? info.getPackageInfo().getPackageNameEn() : null);
            // The RAG setting is enabled whenever the info, its show section, package enablement,
            // the package or its feature list is missing. Otherwise the first RAG_AGENT feature's
            // flag decides, and with no such feature the setting is left as it is.
            if (info == null || info.getShow() == null || !info.getShow().isPackageEnable()) {
                RagConfigurationPanel.setRagSettingEnable(true);
                return;
            }
            if (info.getPackageInfo() == null || info.getPackageInfo().getFeatures() == null) {
                RagConfigurationPanel.setRagSettingEnable(true);
                return;
            }
            info.getPackageInfo().getFeatures().stream().filter(
                features -> SKUFeatureEnum.RAG_AGENT.getName().equals(features.getName())
            ).findFirst().ifPresent(features ->
                RagConfigurationPanel.setRagSettingEnable(features.isEnable()));
        } catch (Exception e) {
            log.error("Get content usage error: " + e.getMessage());
        }
    }

    @Nullable
    private static Optional<HttpResponse> getUserUsage(@NotNull Project project) {
        // When the primary domain is marked unavailable, the gateway part of the URL is replaced
        // by the backup gateway, and the URL is then passed through getUrlAfterCheck.
        String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_USER_CONTENT_USAGE_URL);
        if (!OkHttpUtil.PRIMARY_DOMAIN_NAME_AVAILABLE.get()) {
            url = url.replace(TsBotServiceUtil.getApigUrl(), TsBotServiceUtil.getApigUrlBak());
        }
        url = OkHttpUtil.getUrlAfterCheck(url);
        LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
        final String finalUrl = url;
        // The request runs asynchronously, so the caller waits at most the number of seconds set
        // by the "getUsageTimeout" bundle key. A timeout, a non-numeric timeout value or a failed
        // request all give an empty Optional.
        final CompletableFuture<Optional<HttpResponse>> getUsageFromRemote = CompletableFuture.supplyAsync(
            () -> LoginService.getInstance().syncGet(project, finalUrl, TsBotServiceUtil.getHeaders(), params));
        final Optional<HttpResponse> response;
        try {
            final int timeout = Integer.parseInt(CommonBundle.message("getUsageTimeout"));
            response = getUsageFromRemote.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            log.error("Get content usage timeout.");
            getUsageFromRemote.cancel(true);
            return Optional.empty();
        } catch (Exception e) {
            log.error("Get content usage failed, {}", e.getMessage());
            getUsageFromRemote.cancel(true);
            return Optional.empty();
        }
        if (response.isEmpty()) {
            log.error("Get content usage failed, response is empty!");
            return Optional.empty();
        }
        log.info("Get content usage. response code:{}, response:{}", response.get().getStatusCode(),
            LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
        return response;
    }

    @Override
    public void checkUserProject(@NotNull Project project) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_CHECK_USER_PROJECT.getType());
        JSONObject jsonValue = new JSONObject();

        try {
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_USER_PROJECT);
            // Without a permit, the cached response from the last permitted call is checked
            // instead, and that call may have come from another project.
            if (RATE_LIMITER.tryAcquire()) {
                getProjectResponse = LoginService.getInstance().syncGet(project, url, TsBotServiceUtil.getHeaders(), new LinkedHashMap<>());
            }

            if (getProjectResponse.isEmpty()) {
                log.error("Get user projects failed, response is empty!");
                return;
            }
            log.info("Get user projects. response code:{}, response:{}", getProjectResponse.get().getStatusCode(),
                LogConfigUtil.getPrettyStrFromStr(getProjectResponse.get().getBodyAsString()));
            // A 200 status means the user has a project, so nothing is sent.
            if (getProjectResponse.get().getStatusCode() == HttpStatusCode.SUCCESS.getCode()) {
                return;
            }

            JSONObject responseBody = JSON.parseObject(getProjectResponse.get().getBodyAsString());
            String errorCode = responseBody.getString("error_code");
            String errorMessage = responseBody.getString("error_msg");

            // A token-decrypt failure with exactly this message is only logged. Any other error is
            // posted with its message and a needCancel flag, which is true only for
            // PROJECT_CHECK_CANCEL.
            if (ErrorCode.IAM_TOKEN_DECRYPT_FAIL.getCode().equals(errorCode) &&
                "Incorrect IAM authentication information: decrypt token fail".equals(errorMessage)) {
                log.info("IAM token decrypt failed, trigger logout");
            } else {
                jsonValue.put("message", errorMessage);
                jsonValue.put("needCancel", ErrorCode.PROJECT_CHECK_CANCEL.getCode().equals(errorCode));
                jsonObject.put("value", jsonValue.toJSONString());
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            }
        } catch (Exception e) {
            log.error("Get user projects error: " + e.getMessage());
        }
    }

    @Override
    public void createUserDefaultProject(@NotNull Project project) {
        try {
            String traceId = TsBotServiceUtil.getNewTraceId();
            String url = EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_CREATE_USER_PROJECT);
            // An empty body and a null agent type are sent. The handler rethrows, so failures
            // reach the catch; the response is only logged.
            Optional<HttpResponse> response =
                LoginService.getInstance().applySyncPost(project, traceId, url, "", error -> {
                        throw error;
                }, null);
            if (response.isEmpty()) {
                log.info("Post to create user projects response is empty.");
                return;
            }
            log.info("Post to create user projects. response code:{}, response:{}", response.get().getStatusCode(),
                LogConfigUtil.getPrettyStrFromStr(response.get().getBodyAsString()));
        } catch (Exception e) {
            log.error("Post to create user projects error: " + e.getMessage());
        }
    }

    @Override
    public void getUserInfo(@NotNull Project project, String messageValue) {
        // Nothing is posted unless the user is logged in, and only the nickname is sent.
        if (!LoginService.getInstance().isLogin()) {
            log.info("get answer need to login");
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_INFO.getType());
        Map<String, Object> value = new HashMap<>();
        value.put("nickname", LoginService.getInstance().getNickName());
        jsonObject.put("value", value);
        chatMessageManager.sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    @Override
    public void loginWithoutToolkit(@NotNull Project project, String messageData) {
        final JSONObject jsonObject= JSON.parseObject(messageData);
        final String loginType = jsonObject.getString("loginType");
        // For the two login types checked here, the webview is told first that login is in
        // progress. The status is then set to IN_LOGIN_PROGRESS before the toolkit starts the
        // login, with the proxy-error callback.
        if ("WEB".equals(loginType) || "haier".equals(loginType)) {
            sendCancelLogin(project);
        }
        LoginStatusChangedHandler.handleLoginStatusChanged(PluginStatus.IN_LOGIN_PROGRESS);
        ToolkitService.getInstance().loginWithoutToolkit(messageData, SEND_PROXY_ERROR_MESSAGE, project);
    }

    @Override
    public void setDeviceInfos() {
        Map<String, Object> body = new HashMap<>();
        String deviceName = "";
        // If the host name lookup fails, device_name is sent as an empty string.
        try {
            deviceName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("Failed to get device name, error: {}", e.getMessage());
        }
        body.put("device_name", deviceName);
        // Any os.name containing "win", after lowercasing, is reported as "Windows"; other systems
        // report os.name unchanged.
        body.put("device_type", System.getProperty("os.name").toLowerCase().contains("win") ?
                "Windows" : System.getProperty("os.name"));
        body.put("ip_address", MacAddressUtil.getLocalIPv4());
        // The request time is local time in "yyyy-MM-dd HH:mm:ss" form, and status is fixed at 0.
        body.put("request_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        body.put("client_type", PluginInfoUtils.getIdeFullName());
        body.put("client_version", PluginInfoUtils.getPluginVersion());
        body.put("status", 0);
        ApiService.getInstance().setDeviceInfo(body);
        ApiService.getInstance().setSessionManageUrl(TsBotServiceUtil.getSessionManageUrl());
    }

    @Override
    public void cancelLogin(@NotNull Project project) {
        ToolkitService.getInstance().cancelLogin();
    }

    public void sendCancelLogin(@NotNull Project project) {
        // Posts a returnLoginStatus message with the value "inLoginProgress" to the chat webview.
        ChatMessage info = new ChatMessage();
        info.setType("returnLoginStatus");
        info.setValue("inLoginProgress");
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(info), false, false);
    }

    @Override
    public void sendLoginInfo(@NotNull Project project) {
        ChatMessage loginInfo = new ChatMessage();
        final Map<String, Object> userInfo = new HashMap<>();
        final Map<String, Object> systemUserInfo = ToolkitService.getInstance().getSystemUserInfo();
        final Map<String, Object> idpUserInfo = ToolkitService.getInstance().getIdpUserInfo();
        final Map<String, Object> iamUserInfo = ToolkitService.getInstance().getIamUserInfo();
        final Map<String, Object> akskInfo = ToolkitService.getInstance().getAkSkInfo();
        // The four user-info maps from the toolkit are sent together with loginType fixed to
        // "IAM". The value is a JSON string nested in the outer message.
        loginInfo.setType(ChatMessagePostType.RETURN_LOGIN_USER.getType());
        userInfo.put("systemUserInfo", systemUserInfo);
        userInfo.put("idpUserInfo", idpUserInfo);
        userInfo.put("iamUserInfo", iamUserInfo);
        userInfo.put("akskInfo", akskInfo);
        userInfo.put("loginType", "IAM");
        final String userInfoValue = JSON.toJSONString(userInfo);
        loginInfo.setValue(userInfoValue);
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(loginInfo), false, false);
    }

    @Override
    public void setDefaultLocale(@NotNull Project project) {
        String localeLanguage = I18nUtil.getLocaleLanguage();
        // Only "zh" selects Chinese; every other locale falls back to English, for the three
        // language settings below.
        Locale locale = "zh".equals(localeLanguage) ? Locale.CHINESE : Locale.ENGLISH;
        com.huawei.utcore.common.utils.I18nUtil.setUtLanguage(locale);
        com.huawei.localcore.common.util.I18nUtil.setLocalCoreLanguage(locale);
        ToolkitService.getInstance().setLocalCoreLanguage(locale);
    }

    @Override
    public Pair<Integer, String> getUserAgents(Map<String, String> agentHeader, Integer page, Integer limit) {
        // Requests primary agents that support this IDE product and this plugin version.
        LinkedHashMap<String, List<String>> agentReqParams = new LinkedHashMap<String, List<String>>() {
            {
                put("is_primary_agent", new ArrayList<String>() {
                    {
                        add("true");
                    }
                });
                put("supported_client", new ArrayList<String>() {
                    {
                        add(PluginInfoUtils.getIdeProductCode());
                    }
                });
                put("min_compatible_plugin_version", new ArrayList<String>() {
                    {
                        add(PluginInfoUtils.getPluginVersion());
                    }
                });
                // Paging is added only when both page and limit are given; page is zero-based.
                // Example: page 2 and limit 20 give offset 40 and limit 20.
                if(page != null && limit != null){
                    put("offset", new ArrayList<String>() {
                        {
                            add(String.valueOf(page * limit));
                        }
                    });
                    put("limit", new ArrayList<String>() {
                        {
                            add(String.valueOf(limit));
                        }
                    });
                }
            }
        };
        // A null agent id makes getPair check the main-agent cache when the server returns 5xx.
        return getPair(TsBotServiceUtil.getUserAgentUrl(), agentHeader, agentReqParams, "[PromptGPTs]", null);
    }

    @Nullable
    private static Pair<Integer, String> getPair(final String url, final Map<String, String> agentHeader,
                                                 LinkedHashMap<String, List<String>> agentReqParams, final String logMsg, final String agentId) {
        // Up to three attempts. Returns (200, body) on success, and null for any other outcome,
        // including a 5xx when a cache can serve the data instead.
        String effectiveUrl = url;
        final int maxRetries = 3;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            // 记录当前尝试次数（用于lambda）
            final int currentAttempt = attempt;
            try {
                Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(effectiveUrl, agentHeader, agentReqParams, error -> {
                        Throwable cause = error.getCause();
                        if (cause instanceof SocketTimeoutException
                            || cause instanceof ConnectException
                            || cause instanceof UnknownHostException
                            || cause instanceof NoRouteToHostException) {
                            log.warn(logMsg + " Network error on attempt {}/{}: {}, will retry",
                                currentAttempt, maxRetries, cause.getMessage());
                            throw new RetryableNetworkException(cause);
                        } else {
                            throw error;
                        }
                    });

                // An empty Optional makes get() throw NoSuchElementException, which the generic
                // catch turns into null.
                HttpResponse response = httpResponse.get();
                int statusCode = response.getStatusCode();

                // 服务器错误（5xx）时重试
                if (statusCode >= 500) {
                    log.warn(logMsg + "Server error {} on attempt {}/{}, will retry",
                            statusCode, attempt, maxRetries);

                    // 尝试从缓存获取数据
                    if (StringUtils.isNotBlank(agentId)) {
                        // 获取子智能体数据
                        PromptGptDetail promptGptDetailFromCache = PromptGPTsUtil.getTasksFromCache(agentId);
                        if (Objects.nonNull(promptGptDetailFromCache)) {
                            // 缓存可用时不再重试
                            return null;
                        }
                    } else {
                        // 获取主智能体数据
                        List<PromptGPT> AgentCache = PromptGPTsUtil.getGPTsFromCache();
                        if (Objects.nonNull(AgentCache) && !AgentCache.isEmpty()) {
                            return null;
                        }
                    }

                    // 如果不是最后一次尝试，等待后重试
                    if (attempt < maxRetries) {
                        try {
                            // Linear backoff: 1 second after the first attempt and 2 after the
                            // second, about 3 seconds in all. An interrupted sleep is only logged.
                            Thread.sleep(1000L * attempt); // 线性退避：等待 attempt 秒
                        } catch (InterruptedException ie) {
                            log.warn("[PromptGPTs] Retry interrupted");
                        }
                        continue;
                    } else {
                        // 最后一次失败，返回null
                        return null;
                    }
                }

                // 非5xx错误（如400、401、403、404等），不重试
                if (statusCode != 200) {
                    return null;
                }
                return new Pair<>(statusCode, response.getBodyAsString());

            } catch (RetryableNetworkException e) {
                // 网络错误，如果还有重试机会就重试
                if (attempt < maxRetries) {
                    try {
                        // Network retries use the same linear backoff. The URL is re-checked
                        // before each retry, which can switch it to another domain.
                        Thread.sleep(1000L * attempt);
                    } catch (InterruptedException ie) {
                        log.warn(logMsg + "Retry interrupted");
                    }
                    effectiveUrl = OkHttpUtil.getUrlAfterCheck(effectiveUrl);
                    continue;
                }

                // 最后一次失败，打印错误日志
                log.error(logMsg + "Failed after {} retries, error: {}", maxRetries,
                        e.getCause().getMessage());
            } catch (Exception e) {
                // 其他异常（解析错误、权限验证失败等），不重试
                log.error(logMsg + "Failed to get remote GPTs, error: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    // GetSubAgents
    @Override
    public Pair<Integer, String> getAgentDetails(Map<String, String> agentHeader, String agentId) {
        // The single agent_id parameter selects the agent. Passing the id to getPair makes a 5xx
        // consult that agent's cached details instead of the main list.
        LinkedHashMap<String, List<String>> agentReqParams = new LinkedHashMap<String, List<String>>() {
            {
                put("agent_id", new ArrayList<String>() {
                    {
                        add(agentId);
                    }
                });
            }
        };
        return getPair(TsBotServiceUtil.getAgentDetailUrl(), agentHeader, agentReqParams, "[GetSubAgents]", agentId);

    }

    /**
     * 本地索引自动更新是否开启
     */
    @Override
    public void localIndexAutoUpdate(Project myProject, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Runs on the pool. A missing key reads as false. The flag is saved globally, then
            // applied to every open project: the push task is updated, its status posted, and auto
            // indexing scheduled when it is enabled and the project is under the limit, or the
            // index manager disposed when it is disabled.
            JSONObject jsonObject = JSON.parseObject(messageValue);
            if (ObjectUtils.isEmpty(jsonObject)) {
                return;
            }
            boolean codebaseAutoUpdate = jsonObject.getBooleanValue("localIndexAutoUpdate");
            CodeBaseAutoUpdate.getInstance().setCodebaseAutoUpdateEnable(Boolean.toString(codebaseAutoUpdate));
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            for (Project project : openProjects) {
                CodeBaseIndexManager.getInstance(project).codebasePushTask.setLocalIndexAutoUpdate(codebaseAutoUpdate);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
                chatMessage.setValue(JSONObject.toJSONString(CodeBaseIndexManager.getInstance(project).codebasePushTask));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                if (codebaseAutoUpdate) {
                    if (!CodeBaseService.getInstance().checkOverLimit(project)) {
                        CodeBaseIndexManager.getInstance(project).autoIndexScheduleTaskHc();
                    }
                } else {
                    CodeBaseIndexManager.getInstance(project).dispose();
                }
            }
        });
    }

    /**
     * Posts the project's current push task, serialized, as the vector-store status.
     */
    private void returnIndexStatus(Project project) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_REMOTE_VECTOR_STORE_STATUS.getType());
        chatMessage.setValue(JSONObject.toJSONString(CodeBaseIndexManager.getInstance(project).codebasePushTask));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }


    @Override
    public void localStartIndex(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // INDEXING is posted before the indexing starts, so the panel shows progress at once;
            // executeIndex is called with false.
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            CodeBaseService.getInstance().executeIndex(myProject, false);
        });
    }

    @Override
    public void localPauseIndex(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The pause request comes first; only after it returns is the status set to PAUSE and
            // posted.
            CodeBaseService.getInstance().codebasePushTaskPause(myProject);
            log.info("[codebase] pause codebase index end, update status to PAUSE");
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("PAUSE");
            returnIndexStatus(myProject);
        });
    }

    @Override
    public void localRestartIndex(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The restart request comes first, then INDEXING is posted.
            CodeBaseService.getInstance().codebasePushTaskReStart(myProject);
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
        });
    }

    @Override
    public void localDeleteIndex(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            CodeBaseService.getInstance().codebasePushTaskCancel(myProject);
            log.info("[codebase] delete codebase index end, update status to EXPIRED");
            // The push task is replaced by a new one in the EXPIRED state. The auto-update flag is
            // copied over, so deleting the index does not change that setting.
            CodeBasePushTask codeBasePushTask = new CodeBasePushTask();
            codeBasePushTask.setIndexStatus("EXPIRED");
            codeBasePushTask.setLocalIndexAutoUpdate(CodeBaseIndexManager.getInstance(myProject).codebasePushTask.isLocalIndexAutoUpdate());
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask = codeBasePushTask;
            returnIndexStatus(myProject);
        });
    }

    @Override
    public void localReindexing(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Same sequence as localStartIndex: INDEXING is posted, then executeIndex runs with
            // false.
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            CodeBaseService.getInstance().executeIndex(myProject, false);
        });
    }

    @Override
    public void localSyncUpdateIndex(Project myProject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Same as a reindex except that executeIndex gets true.
            CodeBaseIndexManager.getInstance(myProject).codebasePushTask.setIndexStatus("INDEXING");
            returnIndexStatus(myProject);
            CodeBaseService.getInstance().executeIndex(myProject, true);
        });
    }

    @Override
    public void checkRemoteVectorStoreStatus(Project myProject, String value) {
        // Only re-posts the current index status; nothing is queried.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
           returnIndexStatus(myProject);
        });
    }


    private void openFile(Project project, String filePath) {
        // The path is resolved to a VirtualFile. The editor opens on the UI thread through
        // invokeLater, and the false argument keeps focus where it is.
        VirtualFile virtualFile = FileUtil.getFileByAbsolutePath(filePath, project);
        if (virtualFile == null) {
            log.error("[codebase] The codebase ignore file to be opened is null.");
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(
                virtualFile, false));
    }

    @Override
    public void editIgnoreIndexFile(Project project) {
        // A project without a base path is skipped. The kernel creates the ignore file, which is
        // opened only if the status is "ok" in any case, the path is non-empty and the file
        // exists.
        String basePath = project.getBasePath();
        if (ObjectUtils.isEmpty(basePath)) {
            log.warn("[codebase] project base path is empty");
            return;
        }
        IgnoreFileResponse response = CodeBaseKernelUtil.codebaseCreateIgnoreFile(project);
        if ("ok".equalsIgnoreCase(response.getStatus())
                && !StringUtils.isEmpty(response.getFilePath())) {
            File ignoreFile = new File(response.getFilePath());
            if (!ignoreFile.exists()) {
                log.warn("[codebase] ignore file path is not exist");
                return;
            }
            openFile(project, response.getFilePath());
        } else {
            log.warn("[codebase] create ignore file failed");
        }
    }

    @Override
    public void viewLocalEmbeddedFile(Project project) {
        // The same checks as for the ignore file: an "ok" status in any case, a non-empty path and
        // an existing file.
        EmbeddedFileResponse response = CodeBaseKernelUtil.codebaseQueryEmbeddedFilePath(project);
        if ("ok".equalsIgnoreCase(response.getStatus()) && !StringUtils.isEmpty(
                response.getPath())) {
            log.info("[codebase] codebase embedded file path is {}", response.getPath());
            File file = new File(response.getPath());
            if (!file.exists()) {
                log.warn("[codebase] embedded file path is not exist");
                return;
            }
            openFile(project, response.getPath());
        } else {
            log.warn("[codebase] query embedded file path failed");
        }
    }

    @Override
    public void networkDiagnostics(Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // Diagnostics run on the pool, so the caller's thread is not blocked.
            NetworkDiagnosticsService.getInstance().returnNetworkDiagnostics(project);
        });
    }

    @Override
    public void updateBundleConfig(PolicyBundleResponse bundleResponse) {
        PluginConfigService.initLengthLimit(bundleResponse);
    }

    @Override
    public void initLocalIndex(Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The kernel's init result is posted as INIT_LOCAL_INDEX_RESULT; a null result
            // serializes as "null".
            JSONObject jsonObject = CodeAgentKernelService.getInstance(project).initLocalIndex();
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.INIT_LOCAL_INDEX_RESULT.getType());
            chatMessage.setValue(JSONObject.toJSONString(jsonObject));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        });
    }

    @Override
    public void updateCodegraphStatus(Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // An empty message is ignored. A missing "open" key reads as false and sends
                // "close" to the kernel.
                if (ObjectUtils.isEmpty(messageValue)) {
                    log.warn("[codebase_kernel] updateCodegraphStatus failed, the message value is null");
                    return;
                }

                // 解析JSON消息
                JSONObject message = JSONObject.parseObject(messageValue);

                // 调用内核更新CodeGraph开关状态
                CodeBaseKernelUtil.updateCodeGraphStatus(message.getBooleanValue("open") ? "open" : "close");

                Project[] openProjects = ProjectManager.getInstance().getOpenProjects();

                // Every open project's kernel service is flagged for a codebase reconnect, and the
                // policy bundle is fetched again after the change.
                for (Project openProject : openProjects) {
                    CodeAgentKernelService.getInstance(openProject).setCodebaseConnectFlag(true);
                }
                // 开关修改后重新拉取策略配置
                PolicyCenterService.getPolicyBundle();

                // 创建重启按钮的通知
                NotificationAction restartAction = new NotificationAction(
                        I18nBundle.message("notify.restart.title")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e,
                            @NotNull Notification notification) {
                        CommonUtil.restartIde();
                    }
                };

                // 根据开关状态显示不同的提示信息
                String tipMessage;
                // The tip text depends on the new state, and every open project gets a
                // notification with a restart action.
                if (message.getBooleanValue("open")) {
                    tipMessage = I18nBundle.message("codebase.local.index.enable.restart.tip");
                } else {
                    tipMessage = I18nBundle.message("codebase.local.index.disable.restart.tip");
                }

                for (Project openProject : openProjects) {
                    NotificationUtil.info(openProject, PluginInfoUtils.getPluginName(),
                            tipMessage, restartAction);
                }
            } catch (Exception e) {
                log.error("[codebase_kernel] updateCodegraphStatus failed:{}", e.getMessage());
            }
        });
    }

    @Override
    public void triggerManualIndex(Project project, String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The manual "codegraph" index for the project's base path is triggered first, then
            // the local index is initialized again.
            CodeBaseKernelUtil.triggerManualIndex("codegraph", project.getBasePath());
            CodeAgentKernelService.getInstance(project).initLocalIndex();
        });
    }

    @Override
    public void getMemberRoles(Project project) {
        try {
            Map<String, String> header = new HashMap<>();
            // Sent with an empty header map. A present response is posted whatever its status
            // code.
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(
                    TsBotServiceUtil.getSnapMemberRolesUrl(), header, new LinkedHashMap<>());
            if (!httpResponse.isEmpty()) {
                HttpResponse response = httpResponse.get();
                log.debug("sendMemberRolesMessage response: {}", response.getBodyAsString());
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.RETURN_MEMBER_ROLES.getType());
                chatMessage.setValue(response.getBodyAsString());
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            }
        } catch (Exception e) {
            log.error("sendMemberRolesMessage response failed: {}", e.getMessage());
        }
    }

    @Override
    public void showTrialTip(Project project, String packageType) {
        try {
            // The tip is shown only when the tool window exists and is visible, a token is
            // present, its domain is not yet in the persisted set, and the package type equals
            // PACKAGE_FREE.
            TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
            // 判断是否有sidebar，只有在toolwindow打开的情况下才提示
            ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
            if (toolWindow == null || !toolWindow.isVisible()) {
                return;
            }
            if (tokenInfo == null || CodeElfPersistentState.getInstance().hasShowTrialTipSet.contains(
                    tokenInfo.getDomainId())) {
                return;
            }
            if (StringUtils.isBlank(packageType) || !Objects.equals(packageType,
                    UserPackageType.PACKAGE_FREE.getType())) {
                return;
            }
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.SHOW_TRIAL_TIP.getType());
            chatMessage.setValue("");
            log.info("showTrialTip: chatMessage type : {}, chatMessage value : {}", chatMessage.getType(), chatMessage.getValue());
            // The domain is stored before the message is sent, so the tip appears once per domain
            // in persisted state, even if the send fails.
            CodeElfPersistentState.getInstance().hasShowTrialTipSet.add(tokenInfo.getDomainId());
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            log.error("showTrialTip error: {}", e.getMessage());
        }
    }

    @Override
    public void getCreditPackageInfo(Project project, JSONObject body) {
        // 初始化数据
        body = Objects.isNull(body) ? getPackageInfo(project) : body;
        if (Objects.isNull(body)) {
            log.error("getCreditPackageInfo body is null");
            return;
        }
        try {
            JSONArray metrics = body.getJSONArray("metrics");
            BigDecimal usedCredits = new BigDecimal("0.0");
            BigDecimal remainingCredits = new BigDecimal("0.0");
            double totalCredits = 0;
            double percentage = 0;
            boolean isEnterprise = false;
            boolean isTokenPackage = false;
            boolean isCreditPackage = false;
            boolean isLuxury = false;
            String resetDate = "";
            String packageStatus = "";
            String packageUrl = "";
            String packageNameCn = "";
            String packageNameEn = "";
            String specCode = "";
            CreditPackageInfo.CreditCategoryDetail basicPackageCredit = null;
            CreditPackageInfo.CreditCategoryDetail ondemandPackageCredit = null;
            CreditPackageInfo.CreditCategoryDetail freePackageCredit = null;
            // Totals come from the usageTotalPackageCredit metric, and the basic, on-demand and
            // bonus metrics each build a category. Example: amount 100, used 30, remain 70 and
            // value 30 give totals of 100 and 30 and a percentage of 30.
            if (metrics != null && !metrics.isEmpty()) {
                for (Object metric : metrics) {
                    JSONObject metricObj = (JSONObject) metric;
                    String name = metricObj.getString("name");
                    if ("usageTotalPackageCredit".equals(name)) {
                        totalCredits = metricObj.getDoubleValue("package_credit_amount");
                        usedCredits = metricObj.getBigDecimal("package_credit_used");
                        remainingCredits = metricObj.getBigDecimal("package_credit_remain");
                        percentage = metricObj.getDoubleValue("value");
                    } else if ("usageBasicPackageCredit".equals(name)) {
                        basicPackageCredit = buildCreditCategoryDetail(metricObj);
                    } else if ("usageOnDemandPackageCredit".equals(name)) {
                        ondemandPackageCredit = buildCreditCategoryDetail(metricObj);
                    } else if ("usageBonusPackageCredit".equals(name)) {
                        freePackageCredit = buildCreditCategoryDetail(metricObj);
                    }
                }
            }
            resetDate = body.getString("end_date");

            JSONObject packageObj = body.getJSONObject("package");
            if (Objects.nonNull(packageObj)) {
                // 映射服务端状态为客户端状态
                String rawStatus = packageObj.getString("status");
                String status;
                switch (rawStatus) {
                    case "closed":
                        status = "expired";
                        break;
                    case "normal":
                        status = "active";
                        break;
                    case "freeze":
                        status = "frozen";
                        break;
                    default:
                        status = rawStatus;
                }
                packageStatus = status;
                packageUrl = packageObj.getString("package_url");
                packageNameCn = packageObj.getString("package_name_cn");
                packageNameEn = packageObj.getString("package_name_en");
                // 获取specCode
                specCode = packageObj.getString("spec_code");
                // 是否token包
                isTokenPackage = packageObj.getBoolean("is_token_package") != null
                    && packageObj.getBoolean("is_token_package");

                // 是否积分包
                isCreditPackage = packageObj.getBoolean("is_credit_package") != null
                    && packageObj.getBoolean("is_credit_package");

                // 兼容不存在is_credit_package字段的场景
                if (!isTokenPackage && !isCreditPackage) {
                    // 存在任一积分分类详情，认为是积分包
                    if (Objects.nonNull(basicPackageCredit)
                            || Objects.nonNull(ondemandPackageCredit)
                            || Objects.nonNull(freePackageCredit)) {
                        isCreditPackage = true;
                    }
                }

                // 更新积分包标记
                ChatMessageManager.getInstance(project).setCreditPackage(isCreditPackage);
                ChatMessageManager.getInstance(project).setSpecCode(specCode);
                // 判断是否是企业版
                isEnterprise = StringUtils.isNotBlank(specCode) && specCode.contains("enterprise");
                isLuxury = StringUtils.isNotBlank(specCode) && specCode.contains("ultimate_pro");
            }

            // 构建积分包信息
            CreditPackageInfo creditPackageInfo = new CreditPackageInfo();
            creditPackageInfo.setUsedCredits(usedCredits);
            creditPackageInfo.setRemainingCredits(remainingCredits);
            creditPackageInfo.setTotalCredits(totalCredits);
            creditPackageInfo.setPercentage(percentage);
            creditPackageInfo.setEnterprise(isEnterprise);
            creditPackageInfo.setResetDate(resetDate);
            creditPackageInfo.setPackageStatus(packageStatus);
            creditPackageInfo.setPackageUrl(packageUrl);
            creditPackageInfo.setPackageNameCn(packageNameCn);
            creditPackageInfo.setPackageNameEn(packageNameEn);
            creditPackageInfo.setSpecCode(specCode);
            creditPackageInfo.setBasicPackageCredit(basicPackageCredit);
            creditPackageInfo.setOndemandPackageCredit(ondemandPackageCredit);
            creditPackageInfo.setFreePackageCredit(freePackageCredit);
            creditPackageInfo.setTokenPackage(isTokenPackage);
            creditPackageInfo.setCreditPackage(isCreditPackage);
            creditPackageInfo.setLuxury(isLuxury);

            // 封装客户端能直接使用的数据形式
            JSONObject jsonObject = new JSONObject();
            // 构建消息对象
            jsonObject.put("type", ChatMessagePostType.RETURN_CREDIT_PACKAGE_INFO.getType());
            // The package info is serialized into the message value as a string.
            jsonObject.put("value", JSON.toJSONString(creditPackageInfo));

            // 发送消息
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } catch (Exception e) {
            log.error("getCreditPackageInfo error: {}", e.getMessage());
        }
    }

    @Override
    public JSONObject getPackageInfo(Project project) {
        // Returns null when there is no response or the status is rejected; otherwise the parsed
        // body.
        Optional<HttpResponse> userUsageOptional = getUserUsage(project);
        if (userUsageOptional.isEmpty()) {
            log.error("getCreditPackageInfo is empty!");
            return null;
        }
        HttpResponse userUsage = userUsageOptional.get();

        // 解析数据
        int statusCode = userUsage.getStatusCode();

        // 检查响应码
        if (!OkHttpUtil.checkResponseCode(statusCode)) {
            log.error("getCreditPackageInfo failed! status code: {}", statusCode);
            return null;
        }

        // 解析响应信息
        String bodyStr = userUsage.getBodyAsString();
        log.info("getCreditPackageInfo: {}", bodyStr);
        return JSONObject.parseObject(bodyStr);
    }

    @Override
    public void setCreditDismissToday(Project project) {
        // The dismissal is stored per domain as today's local date in yyyy-MM-dd form.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        if (tokenInfo == null) {
            return;
        }
        CodeElfPersistentState.getInstance().showCreditTipsMap.put(tokenInfo.getDomainId(), today);
    }

    @Override
    public void getCreditDismissToday(Project project) {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        TokenInfo tokenInfo = com.huawei.toolkit.service.LoginService.getInstance().getTokenInfo();
        if (tokenInfo == null) {
            return;
        }
        // Replies true only when the stored date equals today. Example: a dismissal stored the day
        // before replies false, so the tip shows again. Without a token no reply is sent.
        String date = CodeElfPersistentState.getInstance().showCreditTipsMap.get(tokenInfo.getDomainId());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_CREDIT_DISMISS_TODAY.getType());
        jsonObject.put("value", today.equals(date));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    // 构建 CreditCategoryDetail 工具方法
    private static CreditPackageInfo.CreditCategoryDetail buildCreditCategoryDetail(JSONObject metricObj) {
        // Missing fields default to 0 because getDoubleValue is used.
        CreditPackageInfo.CreditCategoryDetail detail = new CreditPackageInfo.CreditCategoryDetail();
        detail.setUsed(metricObj.getDoubleValue("package_credit_used"));
        detail.setTotal(metricObj.getDoubleValue("package_credit_amount"));
        detail.setPercentage(metricObj.getDoubleValue("value"));
        detail.setExpiringAmount(metricObj.getDoubleValue("package_credit_expiring_amount"));
        return detail;
    }

    /**
     * Unchecked, so it can leave the request lambda; in getPair it marks the network errors that
     * are worth retrying.
     */
    private static class RetryableNetworkException extends RuntimeException {
        RetryableNetworkException(Throwable cause) {
            super(cause);
        }
    }
}
