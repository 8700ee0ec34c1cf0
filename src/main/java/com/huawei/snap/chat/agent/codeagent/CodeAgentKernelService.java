/*
 * Connects one IDE project to a local agent kernel over HTTP and relays kernel results to the chat
 * webview through ChatMessageManager. initEvent opens a server-sent event stream. Goal events from
 * it are routed at once; other events go to per-type handlers that fill agentMessageQueue, which
 * drains only while the webview has acknowledged delivery, with a five-second watchdog reopening
 * that gate. Session, permission, preference, cron task, agent, config and index operations each
 * build kernel requests and mostly post the outcome back to the webview from the application
 * executor. Per-session spec-stage (SDD) progress lives in concurrent maps that tool and subagent
 * events advance and refreshSpecState clears.
 */
package com.huawei.snap.chat.agent.codeagent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.ProjectTrustUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandlerFactory;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.util.SseClient;
import com.huawei.snap.chat.agent.codeagent.util.WebSocketClientUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.listener.AgentKernelListener;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.toolkit.helper.ProxyHelper;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.alibaba.fastjson.JSONArray;
import com.huawei.snap.chat.exception.ChatRuntimeException;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.application.ApplicationManager;
import java.io.IOException;
import java.util.ArrayList;
import okhttp3.Response;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSONException;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.ReplyNum;
import com.huawei.snap.chat.agent.codeagent.handler.part.ToolPartHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenContext;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.tool.ListsFileTool;
import com.huawei.snap.chat.tool.ToolsType;
import java.net.URLEncoder;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.components.FreeBenefitsService;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.model.ModelConfig;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.SkillDirectory;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.sun.management.OperatingSystemMXBean;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import org.apache.commons.io.IOUtils;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.snap.chat.model.InferhubProvider;
import com.huawei.snap.chat.model.SubAgentProperty;
import java.util.Optional;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.vo.AgentErrorVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessageDoneVO;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import org.apache.commons.lang3.ObjectUtils;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessagePayload;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.handler.citations.ReferenceHandler;
import com.huawei.snap.chat.agent.codeagent.vo.ClearToolCallAskV0;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.ExpertRules;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.chat.service.PrivacyService;
import com.huawei.snap.chat.tool.UseMcpTool;
import com.huawei.snap.dotting.DottingService;
import okhttp3.Call;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.UserCredential;
import com.huawei.snap.chat.model.ConfigInfo;
import org.apache.commons.collections4.MapUtils;
import com.huawei.snap.chat.model.OperateStatusEnum;
import com.intellij.openapi.util.Pair;

/**
 * Manages the code agent kernel: its web socket, server-sent event stream, message queue with
 * delivery acknowledgement, and per-session state.
 *
 * opencode kernel 服务，负责会话管理
 *
 * Service for interacting with the AI Agent kernel server
 */
public class CodeAgentKernelService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    /**
     * Event-stream lines of at most this many characters are skipped before any parsing, so blank
     * keep-alive lines and very short fragments never reach the JSON parser; a line must be at
     * least three characters long to be considered.
     */
    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * max delivery ack time
     */
    private static final long MAX_DELIVERY_TIME = 5000;
    /**
     * Format template for the kernel base URL; getKernelServerAddress fills the single placeholder
     * with the persisted webserver port, so a port of 4096 yields the loopback base with ":4096"
     * at the end and every request path is appended to that.
     */
    private static String kernelServerAddress = "http://127.0.0.1:%s";

    private static final String OMO_PROVIDER_PATH = "/oh-my-opencode.json";
    private static final String CAG_CRON_TASKS_PATH = "/cag/cron/tasks";

    /**
     * Gate for draining agentMessageQueue: sendAgentMessageQueue hands messages to handlers only
     * while this is true, and rechecks it before every message. It starts true and is reopened by
     * deliveryAck, by setDeliveryAck(true) in callAgentKernel and by the watchdog in
     * performTaskDeliveryAck. Volatile because the event reader thread, the watchdog thread and
     * the application pool all read and write it.
     */
    private volatile boolean isDeliveryAck = true;

    /**
     * One-shot latch for reporting kernel config errors from updateGlobalConfig: a failed PATCH
     * passes compareAndSet(false, true) as the sendToWebview flag, so only the first failure
     * notifies the webview. A later successful PATCH resets it to false, so the next failure is
     * shown again.
     */
    public final AtomicBoolean kernelErrorTriggered = new AtomicBoolean(false);

    /**
     * Request flag for a codebase status check that must wait for the event stream. initEvent
     * consumes it with compareAndSet(true, false) after connecting, so one request yields exactly
     * one check even if initEvent runs several times.
     */
    private final AtomicBoolean codebaseConnectFlag = new AtomicBoolean(false);

    public void setCodebaseConnectFlag(boolean value) {
        codebaseConnectFlag.set(value);
        log.info("[codebase_kernel] codebaseConnectFlag set to: {}", value);
    }

    public static final long SEND_THROTTLE_THRESHOLD = 100;

    /**
     * Task delivery confirmation scheduled executor
     */
    private ScheduledExecutorService deliveryAckExecutor;

    /**
     * Index execution status scheduled executor
     */
    private ScheduledExecutorService indexProgressExecutor;

    /**
     * Whether the index execution status task runs at the fast interval
     */
    private volatile boolean indexProgressTimerFast = true;

    /**
     * Last index progress value sent to the webview by returnIndexProgress, after "increasement"
     * has been folded into "running"; used to suppress repeated identical reports unless a resend
     * is forced. Null until the first report, so the first poll always sends.
     */
    private volatile String lastIndexProgress;

    private static final String INDEX_STATUS_INIT = "init";
    private static final String INDEX_STATUS_RUNNING = "running";
    private static final String INDEX_STATUS_INCREASEMENT = "increasement";

    /**
     * Index status scheduled task fast interval (5s)
     */
    private static final long FAST_INTERVAL_MS = 5000;

    /**
     * Index status scheduled task slow interval (60s)
     */
    private static final long SLOW_INTERVAL_MS = 60000;

    /**
     * Unauthorized
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * SDD
     * Step title mapping
     */
    private static final Map<String, String> SPEC_DIFF_STAGE_TITLE_CN = new HashMap<String, String>() {
        {
            // Keys are the spec stage names also stored in currentSpecModelMap. The empty key
            // means no stage has been reached yet and maps to the first stage's title, so prompt
            // building with an unset stage still produces text instead of null.
            put("requirementDesign", "需求规格设计");
            put("frameworkDesign", "实现方案创建");
            put("taskDesign", "编码任务规划");
            put("taskExecute", "任务执行");
            put("", "需求规格设计");
        }
    };

    /**
     * English counterpart of the Chinese title map with the same keys; updateNextStagePrompt picks
     * one of the two by the preferred chat language and also compares user input against titles
     * from both maps.
     */
    private static final Map<String, String> SPEC_DIFF_STAGE_TITLE_EN = new HashMap<String, String>() {
        {
            put("requirementDesign", "Requirement Generation");
            put("frameworkDesign", "Design Creation");
            put("taskDesign", "Task Planning");
            put("taskExecute", "Task Execution");
            put("", "Requirement Generation");
        }
    };

    /**
     * Prompt fragments, per stage, telling the model which subagent Task tool to invoke; they are
     * spliced into the next-stage prompt. taskExecute maps to an empty string, so the prompt names
     * no tool for that stage, and the empty key again falls back to the first stage's tool.
     */
    private static final Map<String, String> SPEC_INHERENT_THREE_SUBAGENTS_CN = new HashMap<String, String>() {
        {
            put("requirementDesign", "调用spec-requirement-agent这个Task工具");
            put("frameworkDesign", "调用spec-design-agent这个Task工具");
            put("taskDesign", "调用spec-task-agent这个Task工具");
            put("taskExecute", "");
            put("", "调用spec-requirement-agent这个Task工具");
        }
    };

    /**
     * English fragments with the same keys as the Chinese ones; the empty key's text starts with a
     * capital letter while the others do not, which shows in the assembled English prompt.
     */
    private static final Map<String, String> SPEC_INHERENT_THREE_SUBAGENTS_EN = new HashMap<String, String>() {
        {
            put("requirementDesign", "invoke the spec-requirement-agent Task tool");
            put("frameworkDesign", "invoke the spec-design-agent Task tool");
            put("taskDesign", "invoke the spec-task-agent Task tool");
            put("taskExecute", "");
            put("", "Invoke the spec-requirement-agent Task tool");
        }
    };

    // <current state, next state>
    private static final Map<String, String> SPEC_NEXT_STAGE = new HashMap<String, String>() {
        {
            // Stage successor chain: "" → requirementDesign → frameworkDesign → taskDesign →
            // taskExecute → "". updateNextStagePrompt looks up the stage a "next phase" request
            // would enter; from taskExecute the successor is "", whose title and tool lookups fall
            // back to the first stage.
            put("requirementDesign", "frameworkDesign");
            put("frameworkDesign", "taskDesign");
            put("taskDesign", "taskExecute");
            put("taskExecute", "");
            put("", "requirementDesign");
        }
    };

    // <current state, sub agent>, if exist, the seq of the three sub agents invocations is spec-requirement-agent -> spec-design-agent -> spec-task-agent, otherwise cannot get a specific spec stage
    private static final Map<String, String> SPEC_SEQUENCE_PAIR = new HashMap<String, String>() {
        {
            // For each current stage, the subagent type that updateCurrentSpecState requires
            // before it lights that stage up. With stage requirementDesign the type must be
            // spec-design-agent; for taskDesign and taskExecute the required type is "", which is
            // exactly what updateCurrentSpecModel passes. A stage missing from these keys cannot
            // be looked up here.
            put("", "spec-requirement-agent");
            put("requirementDesign", "spec-design-agent");
            put("frameworkDesign", "spec-task-agent");
            put("taskDesign", "");
            put("taskExecute", "");
        }
    };

    private Long lastSendTime = 0L;
    private Map<String, Boolean> isLastSend = new ConcurrentHashMap<>();

    /**
     * The project this instance serves; kernel requests scope themselves to it through its base
     * path, sent either as the directory query parameter or, encoded, in the x-opencode-directory
     * header.
     */
    Project project;
    /**
     * key: sessionId
     * value: true: frontend can render, false: frontend cannot render
     */
    private final Map<String, Boolean> isSpecSubagentMap = new ConcurrentHashMap<>();

    /**
     * Question body stored by callAgentKernel (through setBody) for the most recent question.
     * getChatMessage and getChatMessageByProperties read context ID, task, parameters and attempt
     * from it, so they require that a question was sent first; before that it is null.
     */
    private QuestionBodyData body;

    /**
     * Current session ID; the empty string means no session. Written by setSessionId,
     * createSession and createSessionWithTempId, reset to "" by clearSession, and used as the
     * default for abortSession and kernel error messages.
     */
    private String sessionId = "";
    /**
     * All session IDs known to belong to this project.
     * Used to skip Goal SSE events of sessions that are not known here.
     */
    private final Set<String> knownSessionIds = ConcurrentHashMap.newKeySet();
    /**
     * Only appears in the event-stream log lines next to sessionId; set through setMessageId.
     */
    private String messageId = "";
    /**
     * Copy of the session ID taken when createSession succeeds; clearSession does not reset it, so
     * it keeps the last created session after the current one is cleared.
     */
    private String lastSessionId = "";
    /**
     * connectUrl returned by the kernel in initWebSocket; the web socket address is derived from
     * it.
     */
    private String webSocketconnectUrl = "";

    private String webSocketSessionId = "";

    private static final int MAX_RESTART_ATTEMPTS = 5;

    /**
     * sessionId -> specModel
     */
    private final Map<String, String> currentSpecModelMap = new ConcurrentHashMap<>();

    /**
     * sessionId -> fileOrigin (task's specAgent)
     */
    private final Map<String, String> lastFileOriginMap = new ConcurrentHashMap<>();

    /**
     * sessionId -> the name of last written spec file
     */
    private final Map<String, String> lastWrittenFileNameMap = new ConcurrentHashMap<>();

    /**
     * sessionId -> the relative path of last written spec file
     */
    private final Map<String, String> lastWrittenFilePathMap = new ConcurrentHashMap<>();

    /**
     * sessionId -> the absolute path of last written spec file
     */
    private final Map<String, String> lastWrittenFileAbsolutePathMap = new ConcurrentHashMap<>();

    /**
     * session -> invokeSpecAgentTimes
     */
    private final Map<String, Integer> invokeSpecAgentTimesMap = new ConcurrentHashMap<>();

    /**
     * partID -> agentModelID
     */
    private final Map<String, String> agentModelMap = new ConcurrentHashMap<>();

    /**
     * Heartbeat periodic detection
     */
    public static Long lastHeartbeatTs;

    /**
     * Track whether specific SDD stage lights in Plan view have been manually triggered:
     * sessionId -> (specStage -> hasManuallyLightUp)
     */
    private final Map<String, Map<String, Boolean>> hasManuallyLightUpMap = new ConcurrentHashMap<>();
    /**
     * messageID → accumulated model outputs. A plain HashMap, unlike the concurrent spec maps, and
     * exposed as the live map through its getter and setter.
     */
    private Map<String, List<ModelOutPut>> messageContentMap = new HashMap<>();
    /**
     * sessionId → stream parameters stored by callAgentKernel when a question is sent; exposed as
     * the live map through getChatInStreamParameters.
     */
    private Map<String, ChatInStreamParameters> chatInStreamParameters = new HashMap<>();
    /**
     * sessionId → output flag. startOutput stores true, waitOutput false, destroyOutput removes
     * the entry, and submitToolCall stores true after a question reply is accepted. A plain
     * HashMap written from several application-pool tasks.
     */
    private Map<String, Boolean> sessionStatus = new HashMap<>();


    /**
     * User-initiated (foreground) session IDs.
     * Backend-only (background) sessions are those NOT in this set —
     * they should NOT be mapped to tabs or sent to the frontend.
     */
    private Set<String> userInitiatedSessionIds = ConcurrentHashMap.newKeySet();
    /**
     * Child-to-parent session links; getRootMainSessionId walks them to the top and
     * getParentSessionId reads one step, so subagent output can be attributed to the chat that
     * started it.
     */
    private SessionSubSessionMapping sessionSubSessionMapping = new SessionSubSessionMapping();
    /**
     * sendId from the webview's last delivery acknowledgement, stamped on outgoing agent messages.
     * Null until the first deliveryAck; until then getOrCreateSendId returns a fresh random UUID
     * on each call.
     */
    private String sendId;
    /**
     * toolCallId → kernel question request ID. getRequestId consumes an entry on its first lookup,
     * so each mapping can answer one question only.
     */
    private Map<String, String> queIdMap = new HashMap<>();
    private Map<String, Boolean> thinkingMap = new HashMap<>();

    /**
     * agentMessageQueue Messages waiting to be sent
     */
    private final BlockingDeque<JSONObject> agentMessageQueue = new LinkedBlockingDeque<>();

    /**
     * Last task delivery confirmation time
     */
    private volatile long lastDeliveryAck;

    /**
     * Current event-stream client. initEvent destroys the previous one before building a
     * replacement, so repeated initialisation leaves a single live stream.
     */
    private SseClient sseClient;

    /**
     * Control the creation of new session
     * key: Task ID value: session ID
     */
    public static final Map<String, String> temSessionIdMap = new ConcurrentHashMap<>();

    /**
     * statistic message time
     */
    public static Map<String, MessageTimeDetails> messageTimeDetailsMap = new ConcurrentHashMap<>();

    // Cached preference status switch state
    public volatile Boolean preferenceStatusSwitchCache = Boolean.FALSE;

    /**
     * Last known memory plugin state. It is sent with every memory status PUT and refreshed from
     * kernel replies in queryPreferenceStatus and modifyPreferenceStatus;
     * updateProjectMemoryPluginStatus overwrites it before its request.
     */
    public Boolean memoryPluginCache = Boolean.FALSE;

    /**
     * Proxy URL last pushed to the kernel, seeded from the plugin settings at construction;
     * together with the no-proxy list below it lets refreshTokenAndLanguage send proxy fields only
     * when the settings changed since the previous push.
     */
    public String httpProxyCache = ProxyHelper.getPluginHttpProxyUrl();

    public volatile String httpProxyNoProxyForCache = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();

    /**
     * Period the index progress timer currently runs at. handleIndexProgress compares the wanted
     * period with this and rebuilds the timer only when they differ, so steady progress states
     * cause no rescheduling.
     */
    private volatile long currentIntervalMs = FAST_INTERVAL_MS;

    /**
     * Instances come from the project's service container through getInstance, so each project has
     * its own queue, sessions and spec state.
     */
    public CodeAgentKernelService(Project project) {
        this.project = project;
    }


    private boolean isProjectUntrusted() {
        return ProjectTrustUtil.shouldBlock(project);
    }

    /**
     * Besides replacing the current session, records any non-empty ID in knownSessionIds, which is
     * what lets goal events for that session pass the filter in initEvent.
     */
    public void setSessionId(String sessionId) {
        log.info("set New sessionId:{}", sessionId);
        this.sessionId = sessionId;
        if (sessionId != null && !sessionId.isEmpty()) {
            knownSessionIds.add(sessionId);
        }
    }

    /**
     * Returns "" when the session has no stage yet; "" is also the key the spec maps use for the
     * state before the first stage.
     */
    public String getCurrentSpecModel(String sessionId) {
        return this.currentSpecModelMap.getOrDefault(sessionId, "");
    }

    public void setCurrentSpecModel(String sessionId, String specModel) {
        currentSpecModelMap.put(sessionId, specModel);
        log.info("[SDD-Map] currentSpecModelMap.put: sessionId={}, specModel={}", sessionId, specModel);
    }

    /**
     * These three return null when no spec file has been recorded for the session, or after the
     * record was removed by updateCurrentSpecState or refreshSpecState.
     */
    public String getLastWrittenFileName(String sessionId) {
        return this.lastWrittenFileNameMap.get(sessionId);
    }

    public String getLastWrittenFilePath(String sessionId) {
        return this.lastWrittenFilePathMap.get(sessionId);
    }

    public String getLastWrittenFileAbsolutePath(String sessionId) {
        return this.lastWrittenFileAbsolutePathMap.get(sessionId);
    }


    /**
     * Reads the port from persisted state on every call, so a port change takes effect on the next
     * request without rebuilding this service.
     */
    public static String getKernelServerAddress() {
        String port = String.valueOf(CodeElfPersistentState.getInstance().webserverPort);
        return String.format(kernelServerAddress, port);
    }

    /**
     * Get service instance
     */
    public static CodeAgentKernelService getInstance(Project project) {
        // Returns the project-level service instance; static callers such as
        // sendAbnormalityMessage use it to reach the per-project state.
        return project.getService(CodeAgentKernelService.class);
    }

    /**
     * initialize web socket
     */
    public void initWebSocket() {
        // Asks the kernel to create a communication channel, stores the returned channel session
        // ID and connect URL, then opens a web socket to that URL. Any failure, including a
        // timeout after ten seconds of connecting, is only logged and leaves the previous values
        // in place where not overwritten.
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

        JSONObject json = new JSONObject();
        JSONObject matedate = new JSONObject();
        json.put("clientId", "unique-client-id");
        matedate.put("type", "test");
        json.put("matedate", matedate);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(getKernelServerAddress() + "/comm/create"))
            .header("Content-Type", "application/json")
            .header("Authorization", OkHttpUtil.getBase64UserNamePwd())
            .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
            .build();
        try {
            HttpResponse<String> response = client.send(
                request,
                HttpResponse.BodyHandlers.ofString()
            );

            // Success is any status in [200, 300): from SUCCESS up to but not including
            // MULTIPLE_CHOICES; the same check is used for every kernel callback in this class.
            if (response.statusCode() >= HttpStatusCode.SUCCESS.getCode()
                && response.statusCode() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                JSONObject jsonObject = JSON.parseObject(response.body());

                webSocketSessionId = jsonObject.getString("sessionId");
                webSocketconnectUrl = jsonObject.getString("connectUrl");

                // A missing or blank connect URL ends here quietly, after webSocketSessionId was
                // already overwritten with the response's value.
                if (webSocketconnectUrl == null || webSocketconnectUrl.trim().isEmpty()) {
                    return;
                }

                String cnn = "ws:" + webSocketconnectUrl.substring(5);
                WebSocketClientUtil.getInstance(cnn);
            } else {
                log.error("Failed to invoke the WebSocket", response.statusCode(), response.body());
            }
        } catch (Exception e) {
            log.error("Request failed: {}", e.getMessage(), e);
        }
    }

    /**
     * initialize agent event listener
     */
    public void initEvent() {
        // Untrusted projects get no event stream at all, so no kernel events are received until
        // this runs again for a trusted project.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            log.info("webserver event start init:{}, base path:{}", getKernelServerAddress(), project.getBasePath());
            // The stream is scoped to this project by the directory query parameter; the same base
            // path is later the key of the persisted init flag.
            String eventUrl = getKernelServerAddress() + "/event?directory=" + project.getBasePath();
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "text/event-stream");
                headers.put("x-user-token", "your-token-here");
                headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());

                String clientId = UUID.randomUUID().toString().replace("-", "");
                log.info("webserver event init start : {}", clientId);

                // Closes any previous stream first, so two readers never feed the same queue.
                if (Objects.nonNull(sseClient)) {
                    sseClient.destroyEvent();
                }

                // Restarts the delivery watchdog together with the stream, resetting it to one
                // scheduled check loop.
                startDeliveryAckExecutor();

                // Build SSE client
                SseClient.Builder clientBuilder = new SseClient.Builder().url(eventUrl).headers(headers)
                    .func((responseBody, code, message) -> {
                        // Runs with the HTTP response; on a 2xx status it reads the body line by
                        // line until the stream ends or fails, so it blocks its thread for the
                        // stream's whole lifetime. Every event is parsed and dispatched
                        // synchronously here.
                        if (code >= HttpStatusCode.SUCCESS.getCode()
                            && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            try (InputStream inputStream = responseBody.byteStream();
                                 InputStreamReader inputStreamReader = new InputStreamReader(
                                     inputStream, StandardCharsets.UTF_8);
                                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                                String line;
                                Set<String> fileList = new HashSet<>();
                                JSONObject tmpPart = null;
                                while ((line = reader.readLine()) != null) {
                                    try {
                                        // Short lines, such as empty separators between events,
                                        // carry no JSON and are skipped before indexOf is even
                                        // tried.
                                        if (line.length() <= MIN_ANSWER_LENGTH) {
                                            continue;
                                        }
                                        // Event lines look like "data: {...}"; everything from the
                                        // first brace is parsed, dropping the prefix. Lines
                                        // without a brace, such as event names or IDs, are
                                        // skipped.
                                        int startIndex = line.indexOf('{');
                                        if (startIndex == -1) {
                                            continue;
                                        }
                                        String jsonQuestion = line.substring(startIndex);
                                        JSONObject jsonRes = JSON.parseObject(jsonQuestion);
                                        String type = jsonRes.getString("type");
                                        // File watcher update events are discarded before logging,
                                        // so they neither reach handlers nor fill the log.
                                        if ("file.watcher.cac.updated".equalsIgnoreCase(type)) {
                                            continue;
                                        }

                                        // Heartbeats only refresh the listener's last-heartbeat
                                        // time; they are not logged or queued, so a quiet stream
                                        // still shows liveness.
                                        if ("server.heartbeat".equalsIgnoreCase(type)) {
                                            AgentKernelListener.lastHeartbeatTime = System.currentTimeMillis();
                                            continue;
                                        }
                                        // Long lines are logged as their first 1000 and last 300
                                        // characters: a 5000-character line logs characters 0–999
                                        // and 4700–4999.
                                        if (line.length() > 1000) {
                                            log.info("lines [{}][{}][{}] : {}......{}", sessionId, messageId,
                                                line.length(), line.substring(0, 1000),
                                                line.substring(line.length() - 300));
                                        } else {
                                            log.info("lines [{}][{}] : {}", sessionId, messageId, line);
                                        }

                                        // Route Goal events immediately, bypassing the delivery-ack queue
                                        if (type != null && type.startsWith("goal.")) {
                                            JSONObject goalProperties = jsonRes.getJSONObject("properties");
                                            // A goal event is dropped only when it names a session
                                            // that this project does not know; an event without a
                                            // sessionId still reaches its handler.
                                            String goalSessionId = goalProperties != null ? goalProperties.getString("sessionId") : null;
                                            if (goalSessionId != null && !goalSessionId.isEmpty() && !knownSessionIds.contains(goalSessionId)) {
                                                log.info("[GoalSse] Skipping goal event {} for unknown session {} (likely belongs to another project)", type, goalSessionId);
                                                continue;
                                            }
                                            // Goal handlers run directly on this reader thread,
                                            // outside the queue's lock and regardless of the
                                            // delivery gate.
                                            SessionEventHandler goalHandler = SessionEventHandlerFactory.getHandler(type);
                                            if (goalHandler != null) {
                                                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                                                goalHandler.handle(jsonRes, chatMessageManager, this);
                                            }
                                            continue;
                                        }

                                        // All remaining events are offered to their handler's
                                        // queueing step and a drain is attempted at once; while
                                        // delivery is unacknowledged they wait for deliveryAck or
                                        // the watchdog.
                                        agentMessageQueuePut(jsonRes);
                                        sendAgentMessageQueue();
                                    } catch (Exception e) {
                                        // Errors are caught per line, so one malformed event does
                                        // not end the read loop or close the stream.
                                        log.error("Exception error :", e);
                                    }
                                }
                            } catch (Exception e) {
                                log.error("line execute error : ", e);
                            }
                        } else {
                            // A non-2xx response is only logged; nothing here reconnects or clears
                            // the init flag.
                            log.warn("request fail: {}, {}", code, message);
                        }
                    }).listener(new SseClient.SseEventListener() {
                        @Override
                        public void onMessage(JSONObject data) {
                            log.info("Received chunk: {}", data.toJSONString());
                        }

                        @Override
                        public void onError(Throwable t) {
                            log.error("Stream error occurred: {}", t.getMessage(), t);
                        }

                        @Override
                        public void onComplete() {
                            // When the stream ends, the persisted init flag for this base path is
                            // set to false; the key itself stays present.
                            log.info("Stream completed.");
                            CodeElfPersistentState.getInstance()
                                .getProjectInitFlag().put(project.getBasePath(), false);
                        }
                    });

                sseClient = clientBuilder.build();
                // Connect event bus
                sseClient.connect();
                // Marks the project as initialised once connect returns without throwing;
                // isEnableOpenAgent tests for this key.
                CodeElfPersistentState.getInstance()
                    .getProjectInitFlag().put(project.getBasePath(), true);
                log.info("webserver event init success");

                // Check codebase status if it was requested before the event stream was up
                if (codebaseConnectFlag.compareAndSet(true, false)) {
                    log.info("[codebase_kernel] Event init success, checking codebase status asynchronously");
                    checkCodebaseStatus();
                }
            } catch (Exception e) {
                log.error("Failed to start event listener: ", e);
            }

        } catch (Exception e) {
            log.error("line execute error: {}", e.getMessage(), e);
        }
    }

    /**
     * add message quene
     */
    private void agentMessageQueuePut(JSONObject message) {
        // Does not add to the queue itself: the event's handler decides, through addMessageQuene,
        // whether and how the event lands in agentMessageQueue. Events whose type has no
        // registered handler are dropped silently.
        log.info("agentMessageQueuePut, size {}, isDeliveryAck {}", agentMessageQueue.size(), isDeliveryAck);
        String type = message.getString("type");

        // Get handler and delegate processing
        SessionEventHandler eventHandler = SessionEventHandlerFactory.getHandler(type);
        if (eventHandler != null) {
            eventHandler.addMessageQuene(this, message);
        }
    }

    /**
     * start check delivery ack task
     */
    private void startDeliveryAckExecutor() {
        // Stops any running watchdog first, so calling this on every initEvent still leaves
        // exactly one.
        stopDeliveryAckExecutor();
        if (deliveryAckExecutor == null || deliveryAckExecutor.isShutdown()) {
            // Daemon thread, so the watchdog never keeps the JVM alive on shutdown.
            deliveryAckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Delivery-ack-Check");
                t.setDaemon(true);
                return t;
            });
            // First check runs immediately, later ones five seconds after the previous one
            // finishes (fixed delay), so a slow drain pushes the next check back instead of
            // stacking runs.
            deliveryAckExecutor.scheduleWithFixedDelay(this::performTaskDeliveryAck, 0, 5, TimeUnit.SECONDS);
            log.info("delivery ack monitoring started");
        }
    }

    /**
     * stop check delivery ack task
     */
    private void stopDeliveryAckExecutor() {
        // shutdownNow interrupts a check in progress; the wait is capped at two seconds and the
        // field is cleared even if the old thread is still finishing.
        if (deliveryAckExecutor != null && !deliveryAckExecutor.isShutdown()) {
            deliveryAckExecutor.shutdownNow();
            try {
                if (!deliveryAckExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("Delivery ack executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for health check executor termination", e);
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            deliveryAckExecutor = null;
            log.info("Delivery ack executor stopped");
        }
    }

    /**
     * check delivery ack, if last delivery time > 5s, then send agent message quene
     */
    private void performTaskDeliveryAck() {
        // If no acknowledgement arrived for more than MAX_DELIVERY_TIME (5000 ms), delivery is
        // assumed and the queue drains. For example, last ack at t=0 and a check at t=6000 reopen
        // the gate and set lastDeliveryAck to 6000, so the next forced drain is at least 5000 ms
        // later. lastDeliveryAck starts at 0, so the first check always drains.
        if (System.currentTimeMillis() - lastDeliveryAck > MAX_DELIVERY_TIME) {
            lastDeliveryAck = System.currentTimeMillis();
            isDeliveryAck = true;
            sendAgentMessageQueue();
        }
    }

    /**
     * send agent message quene
     */
    private void sendAgentMessageQueue() {
        // Locking on the queue serialises drains from the event reader, the watchdog and
        // deliveryAck, so each message is taken exactly once and handlers see messages in queue
        // order.
        synchronized (agentMessageQueue) {
            try {
                log.info("sendAgentMessageQueue, size {}, isDeliveryAck {}", agentMessageQueue.size(),
                    isDeliveryAck);
                if (!agentMessageQueue.isEmpty() && isDeliveryAck) {
                    ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                    JSONObject message;

                    // 逐个取出并处理
                    while ((message = agentMessageQueue.peekFirst()) != null && isDeliveryAck) {
                        // The message is removed before its handler runs, so a handler that throws
                        // loses that message; the catch below also ends the current drain, leaving
                        // later messages queued.
                        agentMessageQueue.pollFirst(); // 移除当前消息
                        String type = message.getString("type");

                        // Get handler and process
                        SessionEventHandler eventHandler = SessionEventHandlerFactory.getHandler(type);
                        if (eventHandler != null) {
                            eventHandler.handle(message, chatMessageManager, this);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("message queue error:", e);
            }
        }
    }

    /**
     * send total tokens to frontend
     */
    private void sendTotalTokens(JSONObject info, ChatMessageManager chatMessageManager) {
        int totalTokens = getTotalTokensFromPart(info);
        if (totalTokens > 0) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.ADD_TOTAL_TOKENS.getType());
            chatMessage.setTotalTokens(totalTokens);
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        }
    }

    private int getTotalTokensFromPart(JSONObject info) {
        try {
            JSONObject tokens = info.getJSONObject("tokens");
            if (!Objects.nonNull(tokens)) {
                return 0;
            }
            return tokens.getInteger("total");
        } catch (Exception e) {
            log.error("get total tokens from part failed! {}", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Static so it can be called with only a project; it posts the browser-open outcome for this
     * project's directory and only logs the kernel's answer, returning nothing to the caller.
     */
    public static void returnOpenBrowserResult(@NotNull Project project, Map<String, Object> requestBody) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        try {
            OkHttpUtil.postByFuncWithReturn(
                getKernelServerAddress() + "/cag/browser/open/reply?directory=" + project.getBasePath(), header,
                OkHttpUtil.getRequestBody(requestBody), ((responseBody, code, message) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode()
                        && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("browser open reply to kernel success: code={}, message={}, responseBody={}", code,
                            message, responseBody.string());
                    } else {
                        log.error("error when browser open reply to kernel: code={}, message={}, responseBody={}",
                            code, message, responseBody.string());
                    }
                }));
        } catch (Exception e) {
            log.error("createSession error : ", e);
        }
    }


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
     * Only tests the text for being non-empty; no session state is consulted.
     */
    public boolean inSession(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        return true;
    }

    /**
     * These three only edit sessionStatus: waiting stores false, starting stores true, destroying
     * removes the key.
     */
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
        // Checks the session itself, then its direct parent only; a grandchild of a user session
        // matches only when its own parent was marked.
        if (StringUtils.isNotBlank(sessionId) && userInitiatedSessionIds.contains(sessionId)) {
            return true;
        }
        return StringUtils.isNotBlank(mainSessionId) && userInitiatedSessionIds.contains(mainSessionId);
    }

    /**
     * 标记一个 session 为用户 UI 操作发起的
     */
    public void markUserInitiatedSession(String sessionId) {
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
        // Builds an ADD_RESPONSE message from a message part event, filling identifiers from the
        // part and task details from the stored question body.
        ChatMessage chatMessage = new ChatMessage();
        // With more than one output only the second is sent: subList(1, 2) keeps index 1. Outputs
        // [a, b, c] send [b]; zero or one output is sent as given. The sublist is a view over the
        // caller's list.
        if (modelOutPuts.size() > 1) {
            chatMessage.setOutput(modelOutPuts.subList(1, 2));
        } else {
            chatMessage.setOutput(modelOutPuts);
        }
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        chatMessage.setValue(part.getString("text"));
        chatMessage.setTotalTokens(0);
        chatMessage.setAnswerId(part.getString("messageID"));
        // selfChatId keeps the session that produced the part, while chatId below is lifted to the
        // root session, so subagent output shows inside the chat that started it.
        String curSessionId = part.getString("sessionID");
        chatMessage.setSelfChatId(curSessionId);
        String mainSessionId = sessionSubSessionMapping.getMainSessionId(curSessionId);
        if (StringUtils.isNotBlank(mainSessionId)) {
            curSessionId = mainSessionId;
            chatMessage.setParentId(mainSessionId);
        }

        // getRootMainSessionId walks all parent links, whereas parentId above is only the direct
        // parent.
        chatMessage.setChatId(getRootMainSessionId(curSessionId));
        chatMessage.setAgentId("CodeAgent");
        // The temporary chat ID is looked up with the direct parent when there is one, not with
        // the root.
        if(temSessionIdMap.containsKey(curSessionId)) {
            chatMessage.setTmpChatId(temSessionIdMap.get(curSessionId));
        }
        chatMessage.setModelId("Glm-4.5-air-CodeAgent");
        chatMessage.setQuestion(part.getString("text"));
        // Requires body from a previous callAgentKernel; with body still null this line throws.
        chatMessage.setContextId(body.getContextId());
        String taskId = body.getTask();
        // Summaries hide the answer buttons; every other task leaves them as the defaults of
        // ChatMessage.
        if (taskId.equals(MenuTaskEnum.SUMMARIZE.getType())) {
            chatMessage.setHideAnswerBtn(true);
        }
        chatMessage.setMenuTask(taskId);
        chatMessage.setTaskParameters(body.getTaskParameters());
        chatMessage.setAttempt(body.getAttempt());
        chatMessage.setCompressMessage("");
        chatMessage.setModuleInfo(new HashMap<>());
        // Overrides the question set from the part's text a few lines up with the manager's
        // current value.
        chatMessage.setQuestion(chatMessageManager.getValue());
        // RAG flag is true only for the plain chat task when getAssertList is non-empty.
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
        if (Objects.isNull(currentList)) {
            messageContentMap.put(messageID, new ArrayList<>());
            return true;
        }
        return currentList.stream().noneMatch(output -> "output_text".equalsIgnoreCase(output.getType()));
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
        // Delta-event version of getChatMessage: the value is the delta text, and the model ID and
        // question come from the manager instead of fixed values. The same output slicing, root
        // lifting and body precondition apply.
        ChatMessage chatMessage = new ChatMessage();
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
        // Model ID is whatever the manager currently holds, so a model switch before the delta
        // arrives is reflected here.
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
        // Fire-and-forget: the request runs on the application pool and the new ID lands in
        // sessionId after this returns, so a caller reading sessionId immediately may still see
        // the old value.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String response = OkHttpUtil.post(getKernelServerAddress() + "/cag/session?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(new HashMap<>()));
                // The HTTP helper reports an authentication failure as the literal body
                // "Unauthorized"; the session is then left unchanged.
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                log.info("create session resp:{}", response);
                JSONObject responseObj = JSON.parseObject(response);
                // Sets both current and last session IDs and registers the ID so goal events for
                // it are accepted.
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
        // Synchronous variant that also records new ID → webview temporary chat ID in
        // temSessionIdMap, so later messages carry tmpChatId. Returns "untrusted_project" for
        // untrusted projects and "" on any failure, including a kernel config error raised by
        // checkAndHandleKernelError.
        if (!TrustedProjects.isTrusted(project)) {
            return "untrusted_project";
        }
        try {
            String response = OkHttpUtil.post(getKernelServerAddress() + "/cag/session?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(new HashMap<>()));
            log.info("createSessionWithTempId response :{}", response);
            JSONObject responseObj = JSON.parseObject(response);
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            // Kernel errors are checked before the ID is read, so an error reply never becomes the
            // current session; the error is attributed to the session that was current before this
            // call.
            checkAndHandleKernelError(responseObj, project, chatMessageManager, true, getSessionId());
            this.sessionId = responseObj.getString("id");
            // Keyed by the new kernel session ID, since event payloads carry that ID and need the
            // webview's temporary one.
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
        // A null reply counts as no error. Only the three names below throw, each after logging
        // and optionally notifying the webview; any other name, or none, returns normally.
        if (respObj == null) {
            return;
        }
        String name = respObj.getString("name");
        // ConfigInvalidError gets a readable detail built by formatConfigInvalidError and a
        // localized generic message.
        if ("ConfigInvalidError".equals(name)) {
            String errInfo = formatConfigInvalidError(respObj);
            JSONObject errMsgObj = new JSONObject();
            errMsgObj.put("name", "ConfigInvalidError");
            JSONObject dataObj = new JSONObject();
            dataObj.put("message", I18nBundle.message("kernel.config.error"));
            dataObj.put("detail", errInfo);
            errMsgObj.put("data", dataObj);
            log.error("ConfigInvalidError detected: {}", errInfo);
            if (sendToWebview && chatMessageManager != null) {
                sendAbnormalityMessage(proj, chatMessageManager, sessionId, errMsgObj.toJSONString());
            }
            // Throws after notifying, so the caller's catch decides the fallback; the webview is
            // told only when sendToWebview is true and a manager was given.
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
            // Keeps the message from the "--- Errors ---" marker onward when present, else all of
            // it, after a path line. Path a.json with message "x\n--- Errors ---\ny" gives
            // "Invalid JSON in a.json\n--- Errors ---\ny". With no data object the path is empty
            // and the default message is used.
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
            // Only the first line is shown; "boom\nstack" becomes "boom", and a message without
            // newlines is kept whole.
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
        // Takes a Map so a fastjson JSONObject can be passed straight in; returns null for null
        // input or another error name.
        if (input == null) return null;

        String name = (String) input.get("name");
        if (!"ConfigInvalidError".equals(name)) return null;

        Map<String, Object> data = (Map<String, Object>) input.get("data");
        if (data == null) return "Configuration is invalid";

        StringBuilder sb = new StringBuilder("Configuration is invalid");

        String path = (String) data.get("path");
        // The root path "config" adds no location; any other path is appended with each backslash
        // doubled.
        if (path != null && !"config".equals(path)) {
            // For example a path of C:\a\b.json appears as C:\\a\\b.json in the text.
            sb.append(" at ").append(path.replace("\\", "\\\\"));
        }

        String message = (String) data.get("message");
        if (message != null && !message.isEmpty()) {
            sb.append(": ").append(message);
        }

        // Each issue adds a new line holding its message and its path joined with dots. Path "p",
        // message "bad" and one issue {message "m", path [x, y]} give "Configuration is invalid at
        // p: bad\n m x.y".
        List<Map<String, Object>> issues = (List<Map<String, Object>>) data.get("issues");
        if (issues != null) {
            for (Map<String, Object> issue : issues) {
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
        // Note the creation is asynchronous, so on an empty session this returns "" and marks ""
        // as outputting; the real ID arrives later through createSession.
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
        // Resets the current session and the persisted latest chat ID, then synchronously fetches
        // the first page of root sessions and clears spec state for every idle one. The whole
        // method blocks on that kernel request.
        this.sessionId = "";
        ProjectExpertState.getInstance(project).setValue("lastestChatId", "");
        // 遍历会话列表，对 idle 状态的会话刷新 spec 状态
        long start = System.currentTimeMillis();
        JSONArray sessions = new JSONArray();
        // Uses an empty request, which getSession turns into page 1 of 20 root sessions with no
        // filters; a null response leaves the session array empty.
        Response response = getInstance(project).getSession(new JSONObject());
        if (Objects.nonNull(response) && Objects.nonNull(response.body())) {
            String responseStr;
            try {
                // If the body cannot be read the method returns here, so userInitiatedSessionIds
                // is not cleared on that path.
                responseStr = response.body().string();
            } catch (IOException e) {
                log.error("clearSession getSessionList error! msg: {}",e.getMessage());
                return;
            }
            sessions = JSON.parseArray(responseStr);
            log.debug("getSessionList sessions: {}", responseStr);
        }
        log.info("getSessionList costTime: {}", (System.currentTimeMillis() - start));
        List<JSONObject> result = ChatMessageManager.filterNoSubAgent(sessions);
        for (JSONObject sessionDetail : result) {
            try {
                if (Objects.nonNull(sessionDetail)) {
                    JSONObject status = sessionDetail.getJSONObject("status");
                    String sessionId = sessionDetail.getString("id");
                    // Only idle sessions lose their spec state; running ones keep it so an answer
                    // in progress can still advance its stage.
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
        // Every user-initiated mark is dropped, so afterwards only sessions marked again are
        // treated as foreground.
        userInitiatedSessionIds.clear();
    }

    /**
     * 中断当前 session
     */
    public void abortSession() {
        // Aborts whatever session is current at call time; the value is captured before the task
        // runs.
        abortSession(sessionId);
    }

    /**
     * 中断指定 session
     *
     * @param sessionId 需要中断的会话 ID
     */
    public void abortSession(String sessionId) {
        // Runs the abort on the application pool so callers such as the stop button do not wait on
        // the kernel.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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
            // The manager is marked done and the output flag removed before the kernel call, so
            // local streaming stops even if the abort request fails.
            ChatMessageManager.getInstance(project).setDone(true);
            destroyOutput(sessionId);
            long start = System.currentTimeMillis();
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
            // An empty session ID skips the kernel request but still performs the local stop
            // above.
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
        // Local state goes first: the output flag and the knownSessionIds entry are removed even
        // if the kernel call fails. Spec state is cleared only after the delete request returns
        // without an authentication failure or exception.
        try {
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
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
            }
            // Also runs for an empty session ID, clearing whatever was stored under "".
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
        // PATCHes only the title; the elapsed time is logged, and failures are logged without
        // telling the caller.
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
        // Returns the raw body, or "" on an authentication failure or any exception.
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
        // Pages hold 20 root sessions and pageIndex is 1-based, so pageIndex 3 gives offset 40 and
        // a missing pageIndex means page 1. Returns the live OkHttp Response, whose body the
        // caller reads and closes, or null when untrusted or on error.
        if (!TrustedProjects.isTrusted(project)) {
            return null;
        }
        try {
            Integer pageIndex = jsonObjectMessage.getInteger("pageIndex");
            if (pageIndex == null) {
                pageIndex = 1;
            }
            // A pageIndex of 0 or less yields a negative offset; callers pass 1 or more.
            int offset = (pageIndex - 1) * 20;
            String dateFrom = jsonObjectMessage.getString("date_from");
            String dateTo = jsonObjectMessage.getString("date_to");
            String before = jsonObjectMessage.getString("before");
            String sourceType = jsonObjectMessage.getString("sourceType");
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
            return OkHttpUtil.getWithResponse(
                    url,
                    new HashMap<>(),
                    null
            );
        } catch (Exception e) {
            log.error("getSession error : {}", e.getMessage(), e);
            return null;
        }
    }

    //服务器请求相关
    public String getSessionDetail(String sessionId, Integer limit, JSONObject cursorObject, JSONObject jsonObjectMessage) {
        // Two modes. With a limit it fetches the newest limit messages and stores the next cursor
        // in cursorObject under the session ID. Without one it pages by jsonObjectMessage.pageInfo
        // and writes pageInfoResp, tokenUsage, sessionId and a token summary back into
        // jsonObjectMessage. Returns the raw body, or "" on failure or authentication failure.
        try {
            String response;
            if (limit != null) {
                log.info("getSessionDetail with limit from server start! sessionId: {}", sessionId);
                Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() +
                        String.format("/cag/session/%s/message", sessionId) + "?limit=" + limit, new HashMap<>(), null);
                response = withResponse.body().string();
                log.info("getSessionDetail with limit from server end ! sessionId: {} respCode: {}", sessionId, withResponse.code());
                // A missing header stores null under the session ID.
                cursorObject.put(sessionId, withResponse.header("x-next-cursor"));
            } else {
                // 从 jsonObjectMessage 中获取 pageInfo
                JSONObject pageInfo = jsonObjectMessage.getJSONObject("pageInfo");
                pageInfo = pageInfo == null ? new JSONObject() : pageInfo;

                // 提取 pageInfo 中的各个参数
                String messageId = pageInfo.getString("messageId");
                // Each present field becomes a parameter; absent or blank ones are left out, so an
                // empty pageInfo requests the kernel's default page.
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
                // Parameters are collected with a leading "&" and the first one is swapped for
                // "?": messageId m and limit 5 give "?messageId=m&limit=5".
                if (StringUtils.isNotBlank(urlParm)) {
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

                // Side effect: file diffs found in the message history are collected and sent to
                // the webview before the paging answer is built.
                new ToolPartHandler().collectAndSendFileDiffFromResponse(response, this, sessionId);

                // Token context comes from the last assistant message in the page; it is null when
                // the page has none.
                agentAllTokenInfoVO.setTokenContext(getLastTokenContext(response));

                // 在 jsonObjectMessage 中添加 pageInfoResp 字段
                JSONObject pageInfoResp = new JSONObject();
                // 将 pageInfo 中的参数设置到 pageInfoResp 中
                Boolean isInitial = pageInfo.getBoolean("isInitial");
                Boolean isLoadLatest = pageInfo.getBoolean("isLoadLatest");
                Boolean isFromEnter = pageInfo.getBoolean("isFromEnter");
                Boolean isFromQuestion = pageInfo.getBoolean("isFromQuestion");
                // The webview's paging flags are echoed back unchanged so it can tell which
                // request this answer belongs to.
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
                // x-next-cursor continues in the requested direction: with an afterCursor it
                // becomes the new afterCursor, otherwise the new beforeCursor. Explicit
                // X-Before-Cursor and X-After-Cursor headers, checked next, override it.
                if (StringUtils.isNotBlank(xNextCursor)) {
                    if (StringUtils.isNotBlank(afterCursor)) {
                        pageInfoResp.put("afterCursor", xNextCursor);
                    } else {
                        pageInfoResp.put("beforeCursor", xNextCursor);
                    }
                }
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
            // Checked after paging work, so an "Unauthorized" body may already have been scanned
            // for diffs before "" is returned.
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
     * Scans the whole array and keeps the index of the last message whose info.role is assistant;
     * returns null for an empty or unparsable array or when no assistant message exists.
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
        JSONObject tokens = info.getJSONObject("tokens");
        return getTokenContext(tokens);
    }

    /**
     * Missing counts become 0 through getIntValue; a null tokens object yields an empty
     * TokenContext rather than null, so callers always get an object when an assistant message
     * exists.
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
        // Integer percentage of input tokens served from cache, truncated toward zero: 150 cache
        // reads over 400 input tokens gives 37.
        if (sessionTokenDetail == null) {
            return 0;
        }
        int denominator = sessionTokenDetail.getInput();
        if (denominator == 0) {
            return 0;
        }
        // Zero input returns 0 above, so this never divides by zero; a value larger than input
        // would give a result above 100.
        return sessionTokenDetail.getCacheRead() * 100 / denominator;
    }

    /**
     * Returns the session's metadata.extraInfo, or an empty object for a blank ID, a non-200
     * status, missing fields or any exception, so callers never receive null.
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
            // Only exactly 200 is accepted here, unlike the 2xx range used by the callback-based
            // calls.
            if (statusCode != 200) {
                log.error("getTokenUsageObjInfo get response error, status code : {}", statusCode);
                return extraInfoObj;
            }
            log.debug("getExtraInfoObj response, session ID: {}, response: {}", sessionId, response);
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
     * Sends the whole given object, serialised as a string under extraInfo, without merging it
     * with the stored extraInfo the way updateSpecCustomInfo does.
     */
    public void updateSessionExtraInfo(JSONObject jsonObjectMessage, String sessionId) {
        log.info("Starting to update session extra information, session ID: {}", sessionId);
        try {
            if (jsonObjectMessage == null) {
                return;
            }

            Map<String, String> header = OkHttpUtil.getHeaders(null);
            Map<String, Object> body = new HashMap<>();
            // extraInfo travels as a JSON string, not as a nested object.
            body.put("extraInfo", jsonObjectMessage.toJSONString());

            String url = getKernelServerAddress() +
                    String.format("/cag/session/%s", sessionId);
            log.debug("Request URL construction completed: {}", url);

            OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),
                    (responseBody, code, message) -> {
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

    /**
     * Posts the session data for this project's directory and forwards the kernel's raw reply to
     * the webview as the save result, even when that reply is the authentication failure marker.
     */
    public void saveSessionInfoToKernel(String chatId, JSONObject requestBody) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            String sessionId = chatId;
            if (StringUtils.isNotEmpty(chatId) && !chatId.startsWith("ses_")) {
                sessionId = "ses_" + chatId;
            }
            String response = OkHttpUtil.post(getKernelServerAddress() +
                    "/cag/session/save?directory=" + project.getBasePath(), new HashMap<>(), OkHttpUtil.getRequestBody(requestBody));
            // Only logged; execution continues and the marker string is still forwarded below.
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
     * Searches root sessions of this project by keyword, 20 at most, with the same optional date,
     * before and type filters as getSession. Returns the live Response or null when untrusted or
     * on error.
     */
    public Response searchHistorySession(JSONObject keywordJson) {
        if (!TrustedProjects.isTrusted(project)) {
            return null;
        }
        try {
            String keyWord = keywordJson.getString("keyWord");
            // Only the keyword is URL-encoded as UTF-8; a null keyword throws here and the method
            // returns null.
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
            return OkHttpUtil.getWithResponse(tempUrl, new HashMap<>(), null);
        } catch (Exception e) {

            log.error("searchHistorySession error : ", e);
        }
        return null;
    }

    /**
     * Returns the project's pending permissions as parsed, or an empty array when untrusted, on
     * authentication failure or on error.
     */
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

    /**
     * Lists child sessions of the given session in this project; empty on untrusted projects,
     * authentication failure or error.
     */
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

    /**
     * Posts the given diffs object for the session; the outcome is only logged.
     */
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

    /**
     * Wraps all given diffs under "diffs" in one request body and posts them in a single call.
     */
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
        // Expects an object holding a "diffs" array; any other reply shape gives an empty array.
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

    /**
     * Accepts either a bare array or an object wrapping it under "diffs"; the array form is tried
     * first and the object form only after that parse fails.
     */
    public JSONArray getSessionFiles(String sessionId) {
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() +
                            String.format("/cag/session/%s/file/diff", sessionId),
                    new HashMap<>(), null);
            if ("Unauthorized".equals(result)) {
                log.error("Authentication failed: {}", result);
                return new JSONArray();
            }
            // A reply that is neither shape is logged here and falls through to the empty array at
            // the end.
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

    public void updateSessionFiles(String sessionId, JSONArray updateJsonArray) {
        // Removes from the stored diffs every entry whose tempOriginalPath equals a tempFilePath
        // in updateJsonArray, then saves the rest. Stored [A, B, C] with an update naming B's path
        // leaves [A, C].
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONArray sessionFiles = getSessionFiles(sessionId);
                log.info("updateSessionFiles getSessionFiles {} {}", sessionId, sessionFiles.size());
                // A session with no stored diffs is left untouched, so there is nothing to
                // overwrite.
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
                // Entries with no tempOriginalPath are kept unless some update item also lacks
                // tempFilePath, since both then read as null.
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

    public void clearSessionFiles(String sessionId, JSONArray updateJsonArray) {
        // Replaces the stored diffs with updateJsonArray as given, but only when the session
        // already has some; an empty update array therefore clears them.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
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

    private boolean processIncompleteLineRefactored(String line, ChatInStreamParameters chatInStreamParameters) {
        // 检查JSON完整性并处理SSE格式
        if (FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
            return true;
        } else if (FastJsonUtil.isValidSseMessageFormat(line)) {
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
     * Exact, case-sensitive match against ReplyNum constant names; null throws a
     * NullPointerException from valueOf rather than returning false.
     */
    public static boolean isReplyNumExist(String value) {
        try {
            ReplyNum.valueOf(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void sendRequestToolCallConfirm(JSONObject value) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        // Runs on the application pool: marks the chat as outputting, maps the confirmation type
        // to the kernel's reply value and posts it to the permission request for this project.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            startOutput(value.getString("chatId"));
            String requestID = value.getString("id");
            String sessionId = value.getString("chatId");
            String reply = value.getString("comfirmType");
            // Confirmation types that name no ReplyNum constant end the task here, after the
            // output flag was already set.
            if (!isReplyNumExist(reply)) {
                log.info("does not need to call session permissions");
                return;
            }
            // The reply sent is the constant's kernel value, not its name.
            reply = ReplyNum.valueOf(reply).getValue();
            Map<String, String> confirmMap = new HashMap<>();
            confirmMap.put("response", reply);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");

            String url = String.format("/session/%s/permissions/%s", sessionId, requestID) + "?directory=" +
                project.getBasePath();
            String response = null;
            try {
                response = OkHttpUtil.post(getKernelServerAddress()
                    + url, header, OkHttpUtil.getRequestBody(confirmMap));
                // On cancel the webview is also told to drop the pending tool-call question for
                // the session.
                if (ReplyNum.cancel.getValue().equals(reply)) {
                    clearToolCallAsk(sessionId);
                }
            } catch (IOException e) {
                log.warn("sendRequestToolCallConfirm error, msg: {}", e.getMessage());
            }
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
            } else {
                log.info("tool call confirm: {}", response);
            }
        });
    }

    /**
     * Polls the health endpoint, retrying up to six times with a one-second pause.
     * Returns True once a response contains the word "healthy", otherwise False.
     *
     * @return True if the healthcheck succeeded, False otherwise.
     */
    public boolean healthCheck() {
        // Up to six attempts, retryCount 0 through 5, each failure followed by a one-second park,
        // so an unreachable kernel costs about six seconds plus request time before false is
        // returned.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        int retryCount = 0;
        while (retryCount <= 5) {
            try {
                String response = OkHttpUtil.get(getKernelServerAddress() + "/global/health", header, null);
                // Any body containing "healthy" counts as success, whatever the HTTP status.
                if (response != null && response.contains("healthy")) {
                    log.error("webserver is healthy.");
                    return true;
                }
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                }
                retryCount++;
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            } catch (IOException e) {
                retryCount++;
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                log.error(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Order: sync the codebase component, push provider config, refresh MCP servers, record
     * telemetry, send the log level, then preference telemetry; internal builds also push memory
     * plugin state. One outer try means an exception in an early step skips the later steps.
     */
    public void initKernelConfig(String agentId) {
        try {
            log.info("webserver init");
            CodeBaseKernelUtil.syncInit(project, AICodeConfig.get("environment"));
            updateGlobalConfig(agentId);
            freshMCP();
            AttributesBuilder attributes =
                Attributes.builder().put("core_tools_enabled", "MCP,Skills");
            OtlpService.instance(project).logRecord("config", attributes);
            AgentService.getInstance(project)
                .sendLogLevel(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel).toString().toUpperCase(Locale.ROOT));
            pluginsInitOverListPreferencesAndDot(project);

            if (VersionUtil.isInternal()) {
                initProjectMemoryConfig(project);
            }
        } catch (Exception e) {
            log.error("initKernelConfig error : {}", e.getMessage(), e);
        }
    }

    private void freshMCP() {
        try {
            // Uses the MCP requests loaded for this project's base path; when none were loaded an
            // empty list is passed.
            List<PostMcpReq> postMcpReqs = LoadServersFromConfigurationUseCase.projectReqs.get(project.getBasePath());
            if (postMcpReqs == null) {
                postMcpReqs = new ArrayList<>();
            }
            log.info("reqs size:{}", postMcpReqs.size());
            McpUrlUtil.refreshMCP(postMcpReqs, project);
        } catch (Exception e) {
            log.error("MyChangeApplier refreshMCP:  {}", e.getMessage(), e);
        }
    }

    private SkillDirectory buildSystemSkillDirectory() {
        return new SkillDirectory("system",
            SkillApplicationService.getSystemSKillPath().toAbsolutePath().toString(),
            "SystemSkillStatus.txt",
            1
        );
    }

    private SkillDirectory buildUserSkillDirectory() {
        return new SkillDirectory("user",
            SkillApplicationService.getUserSkillPath().toAbsolutePath().toString(),
            StringUtils.EMPTY,
            2
        );
    }

    private SkillDirectory buildProjectSkillDirectory(Project project) {
        return new SkillDirectory("project",
            SkillProjectService.getProjectSkillPath(project).toAbsolutePath().toString(),
            StringUtils.EMPTY,
            3
        );
    }

    private SkillDirectory buildTeamSkillDirectory() {
        return new SkillDirectory("team",
            SkillApplicationService.getEnterpriseSKillPath().toAbsolutePath().toString(),
            "TeamSkillStatus.txt",
            4
        );
    }

    /**
     * PATCHes the provider block built from the agent's model list; a blank agentId sends an empty
     * body. DT-Agent is given CodeAgent's model list. The call targets this project through the
     * directory header.
     */
    public void updateGlobalConfig(String agentId) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        Map<String, Object> requestBody = new HashMap<>();
        if (StringUtils.isNotBlank(agentId)) {
            // Only DT-Agent is remapped; every other agent ID is used as given.
            buildProviderInfo(requestBody, agentId.equals("DT-Agent") ? "CodeAgent" : agentId);
        }
        Map<String, String> header = new HashMap<>();
        String path = OkHttpUtil.getEncodeProjectPath(project);
        header.put("x-opencode-directory", path);
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            OkHttpUtil.httpByFuncWithReturn(getKernelServerAddress() + "/cag/global/config",
                header, "PATCH", OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("send global config to kernel success: code={}, message={}", code, message);
                        // Kernel accepted the config, so a later error may be reported again
                        kernelErrorTriggered.set(false);
                    } else {
                        String responseStr = responseBody.string();
                        log.error("error when send global config to kernel: code={}, message={}, responseBody={}",
                            code, message, responseStr);
                        JSONObject responseObj;
                        try {
                            responseObj = JSONObject.parseObject(responseStr);
                        } catch (JSONException e) {
                            // Body is not JSON: fall back to an empty object
                            responseObj = new JSONObject();
                        }
                        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                        // The kernel error is still parsed and thrown every time, but the webview
                        // is notified only on the first failure since the last success.
                        checkAndHandleKernelError(responseObj, project, chatMessageManager,
                            kernelErrorTriggered.compareAndSet(false, true), getSessionId());
                    }
                });
        } catch (IOException e) {
            // Failures before any response arrives escape as an unchecked exception, which
            // initKernelConfig catches.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the kernel's plugin list with exactly the entries given; the result is only logged.
     */
    public void updatePluginConfig(List<String> plugins) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("plugin", plugins);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            OkHttpUtil.httpByFuncWithReturn(getKernelServerAddress() + "/cag/global/global-config-plugin",
                header, "PATCH", OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("send global-config-plugin to kernel success: code={}, message={}", code, message);
                    } else {
                        log.error("update plugin config error when send global-config-plugin to kernel: code={}, message={}, responseBody={}",
                            code, message, responseBody.string());
                    }
                });
        } catch (IOException e) {
            log.error("update plugin config failed:{}", e.getMessage());
        }
    }

    /**
     * Returns the kernel's global config, or an empty object on authentication failure, a null or
     * unparsable reply, or error; never null.
     */
    public JSONObject getGlobalConfig() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            String response = OkHttpUtil.get(getKernelServerAddress() + "/global/config", header, null);
            if (response != null) {
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return new JSONObject();
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                return jsonObject == null ? new JSONObject() : jsonObject;
            }
            return new JSONObject();
        } catch (Exception e) {
            log.error("get global config failed:{}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Reads the first model_name from the agent's model list, puts it into the bundled template in
     * place of "{model_name}" and writes the result to the user's home config folder. Stops with a
     * log line if the agent, the model name or the template is missing.
     */
    public void buildOmoProviderInfo(String agentId) {
        try {
            PromptGPTsUtil.refreshAgentDetailInfo(project, false, agentId, "", false);
            PromptGptDetail promptGptDetail = PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId);
            if (promptGptDetail == null) {
                log.info("[omo] omo prompt model is null");
                return;
            }
            String modelList = promptGptDetail.getModelInfo().getModelList();

            // Only the first entry of the model list is used; an empty or absent list leaves the
            // name blank and stops below.
            JSONArray array = JSON.parseArray(modelList);
            String modelName = "";
            if (array != null && !array.isEmpty()) {
                JSONObject firstElement = array.getJSONObject(0);
                modelName = firstElement.getString("model_name");
            }
            if (StringUtils.isBlank(modelName)) {
                log.error("[omo] omo model is blank");
                return;
            }
            try (InputStream inputStream = CodeAgentKernelService.class.getResourceAsStream("/oh-my-opencode.json")) {
                if (inputStream == null) {
                    log.error("[omo] oh-my-opencode.json not found in resources at: {}", "/oh-my-opencode.json");
                    return;
                }

                // Read the bundled config template
                String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

                // Fill in the model name placeholder
                String updatedContent = content.replace("{model_name}", modelName);
                // The target folder is ".config/opencode" under the user's home directory and is
                // created when absent.
                String userHome = System.getProperty("user.home");
                File omoDir = new File(userHome, "/.config/opencode");
                if (!omoDir.exists()) {
                    omoDir.mkdirs();
                }
                Path omoConfigFile = Paths.get(omoDir.getCanonicalPath(), "oh-my-opencode.json");
                // CREATE with TRUNCATE_EXISTING overwrites any earlier content completely instead
                // of appending.
                Files.write(omoConfigFile, updatedContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
                log.info("[omo] omo Config file generated successfully at: {}", omoConfigFile);
            }
        } catch (Exception e) {
            log.error("[omo]Failed to build omo provider info", e);
        }
    }

    /**
     * Sends the single plugin entry with id "omo"; the Chinese title and description are held as
     * Unicode escapes.
     */
    public void getPluginList(Boolean hasInstallOmo) {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessagePostType.RETURN_PLUGIN_LIST.getType());
        Map<String, Object> plugin = new HashMap<>();
        plugin.put("id", "omo");
        plugin.put("zh_title", "Oh My OpenCode \u63d2\u4ef6");
        plugin.put("en_title", "Oh My OpenCode Plugin");
        plugin.put("zh_description", "\u5f00\u542f\u540e\u5c06\u81ea\u52a8\u5b89\u88c5\u5e76\u542f\u7528 OMO\uff08Oh My OpenCode\u2014\u591a\u667a\u80fd\u4f53\u534f\u4f5c\u7684\u7f16\u7801\u7cfb\u7edf\uff09\uff0c" +
            "\u539f\u6709 Agent \u80fd\u529b\u5c06\u88ab\u66ff\u6362\u4e3a OMO \u7684\u591a\u667a\u80fd\u4f53\uff1b\u5173\u95ed\u540e\u5c06\u6062\u590d\u539f\u6709 Agent \u80fd\u529b\u5e76\u9690\u85cf OMO \u76f8\u5173\u80fd\u529b\u3002");
        plugin.put("en_description", "Oh My OpenCode Plugin: Enabling OMO installs and activates OMO (Oh My OpenCode, " +
            "multi-agent coding system) and replaces the original Agent capability. " +
            "Disabling it restores the original Agent and hides OMO features.");
        plugin.put("isShow", true);
        // A null argument triggers a synchronous kernel query through hasInstallOmo; install and
        // uninstall pass their outcome directly.
        plugin.put("isInstall", hasInstallOmo == null ? hasInstallOmo() : hasInstallOmo);

        List<Object> pluginList = new ArrayList<>();
        pluginList.add(plugin);

        message.put("value", pluginList);
        ChatMessageManager.getInstance(project).sendChatMessage(JSONObject.toJSONString(message), false, false);
    }

    /**
     * Adds the plugin's index file to the kernel plugin list when no entry already points at it
     * and the file exists, regenerates the model config, pushes the list, restarts the web server
     * and reloads policies.
     */
    public void installPlugin() {
        try {
            JSONObject kernelConfig = CodeAgentKernelService.getInstance(project).getGlobalConfig();
            List<String> updatedPlugins = kernelConfig.getObject("plugin", List.class) == null ? new ArrayList<>()
                : kernelConfig.getObject("plugin", List.class);
            String filePath = AgentKernelListener.getOmoIndexFilePath();
            // Existing entries are matched by AgentKernelListener.hasInstallOmoFilePath, so a
            // plugin already listed under another path form is not added twice.
            boolean alreadyHasOmo = updatedPlugins.stream()
                .anyMatch(AgentKernelListener::hasInstallOmoFilePath);
            if (!alreadyHasOmo) {
                File omoFile = new File(filePath);
                if (omoFile.exists()) {
                    updatedPlugins.add(filePath);
                } else {
                    log.error("[omo] omo plugin file not found: {}", filePath);
                }
            }
            CodeAgentKernelService.getInstance(project).buildOmoProviderInfo(PromptGPTsUtil.getFIRST_OMO_AGENT());
            updatePluginConfig(updatedPlugins);
            log.info("install plugin file: {}", filePath);
            // The restart follows the plugin update, so the kernel loads the new list when it
            // comes back.
            AgentKernelListener.getInstance().restartWebServer();

            PolicyCenterService.getPolicyBundle();
        } catch (Exception e) {
            log.error("[omo]install failed:{}", e.getMessage());
        } finally {
            // Runs even after a failure, so the webview always receives isInstall true after an
            // install attempt.
            getPluginList(true);
        }
    }

    /**
     * Checks CPU load and memory use once on the application pool and warns through the webview
     * when either exceeds 95%. Once either warning is shown, showCpuTips holds today's date and
     * later checks that day return early.
     */
    public void checkCpuMemory() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                // The date is formatted yyyy-MM-dd, e.g. 2024-05-01 compared as a string with the
                // stored value.
                if (today.equals(CodeElfPersistentState.getInstance().showCpuTips)) {
                    log.debug("Today is already show cpu tips: {}", today);
                    return;
                }

                OperatingSystemMXBean osBean =
                    (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

                double load = osBean.getCpuLoad();
                // getCpuLoad returns a negative value when the load is unavailable; that case is
                // treated as 0, never triggering the warning.
                double cpu = load < 0 ? 0.0 : load;

                long totalMemory = osBean.getTotalMemorySize();
                long freeMemory = osBean.getFreeMemorySize();
                // Used fraction of physical memory: 16 GB total with 0.5 GB free gives 0.96875,
                // above the 0.95 threshold.
                double mem = totalMemory == 0 ? 0.0 : (double) (totalMemory - freeMemory) / totalMemory;
                log.info("check cpu is:{}, memory is:{}", cpu, mem);

                if (mem > 0.95) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.MEMORY_RATE_WARNING.getType());
                    ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(chatMessage), false, false);
                    CodeElfPersistentState.getInstance().showCpuTips = today;
                }

                if (cpu > 0.95) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.CPU_RATE_WARNING.getType());
                    ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(chatMessage), false, false);
                    CodeElfPersistentState.getInstance().showCpuTips = today;
                }
            } catch (Exception e) {
                log.error("check cpu memory error", e);
            }
        });

    }

    /**
     * Removes every plugin entry that points at the plugin's index file, regenerates the model
     * config, pushes the shortened list, restarts the web server and reloads policies; the webview
     * then always gets isInstall false.
     */
    public void uninstallPlugin() {
        try {
            JSONObject kernelConfig = CodeAgentKernelService.getInstance(project).getGlobalConfig();
            List<String> currentPlugins = kernelConfig.getObject("plugin", List.class) == null ? new ArrayList<>()
                : kernelConfig.getObject("plugin", List.class);
            // Entries not recognised by hasInstallOmoFilePath are kept in their original order.
            List<String> updatedPlugins = currentPlugins.stream().filter(p -> !AgentKernelListener.hasInstallOmoFilePath(p)).collect(Collectors.toList());
            CodeAgentKernelService.getInstance(project).buildOmoProviderInfo(PromptGPTsUtil.getFIRST_OMO_AGENT());
            updatePluginConfig(updatedPlugins);
            log.info("uninstall plugin");
            AgentKernelListener.getInstance().restartWebServer();

            PolicyCenterService.getPolicyBundle();
        } catch (Exception e) {
            log.error("[omo]uninstall failed:{}", e.getMessage());
        } finally {
            getPluginList(false);
        }
    }

    /**
     * Sets "provider" only when the agent has model info; a null parse of the model list becomes
     * an empty list before gateway models are added, so a gateway-only setup still gets a
     * provider.
     */
    private void buildProviderInfo(Map<String, Object> requestBody, String agentId) {
        PromptGptDetail promptGptDetail = PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId);
        if (promptGptDetail != null && promptGptDetail.getModelInfo() != null) {
            String jsonStr = promptGptDetail.getModelInfo().getModelList();
            List<ModelConfig> modelConfigs = JSONObject.parseArray(jsonStr, ModelConfig.class);
            if (modelConfigs == null) {
                modelConfigs = new ArrayList<>();
            }
            // Also offer the models configured at the gateway
            addGatewayConfigModels(modelConfigs);
            Map<String, Object> provider = getStringObjectMap(modelConfigs);
            requestBody.put("provider", provider);
        }
    }

    /**
     * Appends gateway models whose model_name is not already a configured alias. Failures are only
     * logged, so models added before the failure stay in the list.
     */
    private void addGatewayConfigModels(List<ModelConfig> modelConfigs) {
        try {
            String configStr = FreeBenefitsService.getInstance().getGatewayConfigModels(project, false);
            if (StringUtils.isBlank(configStr)) {
                return;
            }
            
            JSONObject result = JSONObject.parseObject(configStr);
            JSONArray models = result.getJSONArray("models");
            if (models == null) {
                return;
            }
            
            // Gateway models whose name is already used as an alias are skipped
            Set<String> existingAliases = modelConfigs.stream()
                .map(ModelConfig::getModelAlias)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            
            // Gateway model entries without a model_name are skipped; each added entry uses the
            // name as both alias and model name.
            for (int i = 0; i < models.size(); i++) {
                JSONObject modelJson = models.getJSONObject(i);
                String modelName = modelJson.getString("model_name");
                if (modelName != null && !existingAliases.contains(modelName)) {
                    ModelConfig modelConfig = new ModelConfig();
                    modelConfig.setModelAlias(modelName);
                    modelConfig.setModelName(modelName);
                    ModelConfig.ModelParameter modelParameter = new ModelConfig.ModelParameter();
                    modelParameter.setModelId(modelJson.getString("model_id"));
                    modelParameter.setContextWindow(modelJson.getInteger("context_window"));
                    modelParameter.setMaxTokens(modelJson.getInteger("max_tokens"));
                    modelConfig.setModelParameters(modelParameter);
                    modelConfigs.add(modelConfig);
                }
            }
        } catch (Exception e) {
            log.error("addGatewayConfigModels failed: {}", e.getMessage());
        }
    }

    @NotNull
    private Map<String, Object> getStringObjectMap(List<ModelConfig> modelConfigs) {
        // Each model becomes an entry keyed by its model ID, or by alias when the ID is empty; a
        // later model with the same key replaces the earlier one. Every model must carry model
        // parameters, since they are read without a null check.
        Map<String, SubAgentProperty> tempMap = new HashMap<>();
        for (ModelConfig modelConfig : modelConfigs) {
            SubAgentProperty.Property limit = new SubAgentProperty.Property();
            limit.setContext(modelConfig.getModelParameters().getContextWindow());
            limit.setOutput(modelConfig.getModelParameters().getMaxTokens());
            limit.setInput(modelConfig.getModelParameters().getInputLength());
            SubAgentProperty property = new SubAgentProperty();
            String id = modelConfig.getModelParameters().getModelId();
            // For example a model with alias "fast" and no model ID is registered as "fast".
            if (id == null || id.isEmpty()) {
                id = modelConfig.getModelAlias();
            }
            property.setId(id);
            property.setLimit(limit);
            // Reasoning is set only when thinkingType is present: any non-zero value means true, 0
            // means false, and absent leaves the property unset.
            if (modelConfig.getModelParameters().getThinkingType() != null) {
                property.setReasoning(modelConfig.getModelParameters().getThinkingType() != 0);
            }
            tempMap.put(id, property);
        }
        // All models are grouped under a single provider with the fixed ID "inferhub-provider",
        // which is also the providerID used in prompt requests.
        InferhubProvider inferhubProvider = new InferhubProvider(
                "inferhub-provider",
                "@ai-sdk/github-copilot",
                tempMap);
        Map<String, Object> provider = new HashMap<>();
        provider.put("inferhub-provider", inferhubProvider);
        return provider;
    }

    /**
     * Tracks the last spec file (spec.md, design.md or tasks.md) per session. Write and edit
     * always record it. A read, or any other tool, records only when nothing is recorded yet or
     * the previous record came from a read. After a write of spec.md, a read of design.md is
     * ignored; after a read, another read replaces it.
     */
    public void updateCurrentSpecModel(String filePath, String toolName, String sessionId) {
        if (filePath.endsWith("spec.md")
            || filePath.endsWith("design.md")
            || filePath.endsWith("tasks.md")) {
            // File write/read operations
            boolean isWriteOrEdit = "write".equalsIgnoreCase(toolName) || "edit".equalsIgnoreCase(toolName);
            String lastFileOrigin = lastFileOriginMap.get(sessionId);
            boolean lastIsRead = "read".equalsIgnoreCase(lastFileOrigin);
            // Returning here keeps a write or edit record from being displaced by a later read, so
            // the file the subagent produced is the one reported.
            if (lastFileOrigin != null && !isWriteOrEdit && !lastIsRead){
                return;
            } else {
                lastFileOriginMap.put(sessionId, toolName);
                Path path = Paths.get(filePath);
                lastWrittenFileNameMap.put(sessionId, path.getFileName().toString());
                lastWrittenFilePathMap.put(sessionId, filePath);
                lastWrittenFileAbsolutePathMap.put(sessionId, path.toAbsolutePath().toString());
                log.info("[SDD-Map] updateCurrentSpecModel: sessionId={}, lastFileOriginMap={}, lastWrittenFileNameMap={}, lastWrittenFilePathMap={}, lastWrittenFileAbsolutePathMap={}",
                        sessionId, lastFileOriginMap, lastWrittenFileNameMap, lastWrittenFilePathMap,
                        lastWrittenFileAbsolutePathMap);
            }
        } else if (!"read".equalsIgnoreCase(toolName)
            && currentSpecModelMap.getOrDefault(sessionId, "").equals("taskExecute")) {
            // a non-read operation during taskExecute refreshes the spec state
            log.info("need updateCurrentSpecState filePath: {} toolName: {} sessionId: {}", filePath, toolName, sessionId);
            // Any non-read action on another file during taskExecute passes subagent "", which
            // matches SPEC_SEQUENCE_PAIR's entry for that stage and can light it up.
            updateCurrentSpecState("", sessionId);
        }
    }

    /**
     * Maps a subagent name, case-insensitively, to its stage: spec-requirement-agent →
     * requirementDesign, spec-design-agent → frameworkDesign, spec-task-agent → taskDesign. Other
     * names leave the stage unchanged; a null name throws.
     */
    public void updateCurrentSubagentModel(String subagentType, String sessionId) {
        log.info("[SDD-Map] updateCurrentSubagentModel enter: subagentType={}, sessionId={}", subagentType, sessionId);
        if (subagentType.equalsIgnoreCase("spec-requirement-agent")) {
            currentSpecModelMap.put(sessionId, "requirementDesign");
        } else if (subagentType.equalsIgnoreCase("spec-design-agent")) {
            currentSpecModelMap.put(sessionId, "frameworkDesign");
        } else if (subagentType.equalsIgnoreCase("spec-task-agent")) {
            currentSpecModelMap.put(sessionId, "taskDesign");
        }
        log.info("[SDD-Map] updateCurrentSubagentModel: sessionId={}, specModel={}", sessionId, currentSpecModelMap.get(sessionId));
    }

    /**
     * Sends command output as one output_text response for the part's message and session; empty
     * text sends nothing.
     */
    public void sendCommandMessage(JSONObject part) {
        try {
            String commandRsp = part.getString("text");
            if (commandRsp == null || commandRsp.isEmpty()) {
                return;
            }

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
            List<ModelOutPut> modelOutPuts = new ArrayList<>();
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setText(commandRsp);
            modelOutPut.setType("output_text");
            modelOutPuts.add(modelOutPut);
            chatMessage.setOutput(modelOutPuts);
            chatMessage.setAnswerId(part.getString("messageID"));
            chatMessage.setChatId(part.getString("sessionID"));
            ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        } catch (Exception e) {
            log.warn("Send command message failed{}", e.getMessage());
        }
    }

    /**
     * Lights the session's current stage at most once: it needs a non-empty stage, not already
     * lit, and a subagent type equal to SPEC_SEQUENCE_PAIR's entry for the stage. Then it notifies
     * the webview with isAuto true, clears the last-file record, counts the invocation and marks
     * the stage lit, so later calls only log.
     */
    public void updateCurrentSpecState(String subagentType, String sessionId) {
        String currentSpecModel = currentSpecModelMap.getOrDefault(sessionId, "");

        Map<String, Boolean> hasManuallyLightUp = hasManuallyLightUpMap.computeIfAbsent(sessionId, k -> new HashMap<>());

        // The lit flags live in a per-session inner map created on first use; a manual light-up
        // from updateNextStagePrompt sets the same flag and blocks the automatic one.
        if (!"".equals(currentSpecModel)
            && !hasManuallyLightUp.getOrDefault(currentSpecModel, false)
            && SPEC_SEQUENCE_PAIR.get(currentSpecModel).equals(subagentType)) {
            JSONObject specNextStage = new JSONObject();
            specNextStage.put("type", "onNextSpecModelStatus");
            specNextStage.put("chatId", sessionId);
            // The last written file is sent before it is cleared below, so the webview can open
            // the document that finished the stage.
            specNextStage.put("fileName", lastWrittenFileNameMap.get(sessionId));
            specNextStage.put("filePath", lastWrittenFilePathMap.get(sessionId));
            specNextStage.put("absolutePath", lastWrittenFileAbsolutePathMap.get(sessionId));
            specNextStage.put("currentSpecModel", currentSpecModel);
            specNextStage.put("isAuto", true);
            String specNextStageStr = JSON.toJSONString(specNextStage);
            log.info("sendNextStageMessage specNextStage: {}", specNextStageStr);
            ChatMessageManager.getInstance(project).sendCodeAgentMessage(specNextStageStr, false, false);

            lastFileOriginMap.remove(sessionId);
            lastWrittenFileNameMap.remove(sessionId);
            lastWrittenFilePathMap.remove(sessionId);
            lastWrittenFileAbsolutePathMap.remove(sessionId);
            log.info("[SDD-Map] updateCurrentSpecState remove file info: sessionId={}", sessionId);
            // Counts successful automatic light-ups per session, starting from 0: the first makes
            // it 1.
            invokeSpecAgentTimesMap.put(sessionId, invokeSpecAgentTimesMap.getOrDefault(sessionId, 0) + 1);
            log.info("[SDD-Map] invokeSpecAgentTimesMap.put: sessionId={}, times={}", sessionId, invokeSpecAgentTimesMap.getOrDefault(sessionId, 0));

            hasManuallyLightUp.put(currentSpecModel, true);
            log.info("[SDD-Map] hasManuallyLightUp(inner map).put: sessionId={}, specModel={}", sessionId, currentSpecModel);

            log.info("Stage {} has been lighted up!", currentSpecModel);
        } else {
            log.info("Stage {} has already been lightup!", currentSpecModel);
        }
    }

    /**
     * For agentModel "spec", appends the first-stage instruction when the spec chat has not
     * started, or the next-stage menu when isSpecModelChating is true; both edit jsonObjectMessage
     * in place. The agent model is stored per session either way, and a blank session does
     * nothing.
     */
    public void updateSpecUserQuestion(JSONObject jsonObjectMessage, String sessionId) {
        try {
            if (StringUtils.isBlank(sessionId)) {
                log.warn("updateSpecUserQuestion skipped: sessionId is blank");
                return;
            }
            String agentModel = Optional.ofNullable(jsonObjectMessage.getString("agentModel")).orElse("");
            agentModelMap.put(sessionId, agentModel);
            log.info("[SDD-Map] agentModelMap.put: sessionId={}, agentModel={}", sessionId, agentModel);
            boolean isSpecModelChating = Optional.ofNullable(jsonObjectMessage.getBoolean("isSpecModelChating")).orElse(
                false);

            // Any other agent model leaves the question text unchanged.
            if (Objects.equals(agentModel, "spec") && !isSpecModelChating) {
                addSpecPrompt(jsonObjectMessage);
            } else if (Objects.equals(agentModel, "spec") && isSpecModelChating) {
                updateNextStagePrompt(jsonObjectMessage, sessionId);
            }
            // The spec-subagent flag is updated from taskParameters whatever the agent model is.
            if (jsonObjectMessage.getJSONObject("taskParameters") != null) {
                updateIsSpecSubagent(jsonObjectMessage.getJSONObject("taskParameters").getInnerMap(), sessionId);
            }
        } catch (Exception e) {
            log.warn("Failed to get spec parameters: ", e);
        }
    }

    /**
     * Appends a Chinese instruction to the first text item's input and stops; null items and items
     * without a value object are skipped. The instruction limits the reply to unit-test scenarios
     * and otherwise requires the developer-test-agent Task tool.
     */
    private static void addDTPrompt(JSONObject jsonObjectMessage) {
        // 取出 value 数组
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray == null || valueArray.isEmpty()) {
            return;
        }
        // 遍历找到 type=text 的项并修改 input
        for (int idx = 0; idx < valueArray.size(); idx++) {
            JSONObject eachValue = (JSONObject) valueArray.get(idx);
            if (eachValue == null) {
                continue;
            }
            String type = eachValue.getString("type");
            JSONObject valueObj = eachValue.getJSONObject("value");
            if (valueObj == null) {
                continue;
            }
            if (Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");
                String dtPart = "请判断上述任务的业务场景(无需输出分析或者思考过程):\n"
                    + "1.如果不涉及单元测试/测试用例, 则直接回答: \"不支持的业务场景，请使用其他Agent完成该任务\";\n"
                    + "2.否则必须调用developer-test-agent这个Task工具（注意：不是skill）完成该任务;";
                // The original input, a newline, then the instruction; a null input becomes the
                // text "null" in front.
                String dtInput = oriInput + "\n" + dtPart;
                valueObj.put("input", dtInput);
                return;
            }
        }
    }

    /**
     * Only DT-Agent questions are changed; errors are logged and leave the message as it was.
     */
    public void updateDTUserQuestion(JSONObject jsonObjectMessage) {
        try {
            String agentId = jsonObjectMessage.getString("agentId");
            if (Objects.equals(agentId, "DT-Agent")) {
                addDTPrompt(jsonObjectMessage);
            }
        } catch (Exception e) {
            log.warn("Failed updateDTUserQuestion: ", e);
        }
    }

    /**
     * Stores true only when isSubAgent is true and subAgent_type is exactly "spec-agent"; the
     * value replaces any earlier entry for the session.
     */
    public void updateIsSpecSubagent(Map<String, Object> taskParameters, String sessionId) {
        if(Objects.isNull(taskParameters)){
            return;
        }
        boolean isSubAgent = (boolean) taskParameters.getOrDefault("isSubAgent", false);
        String subAgent_type = Objects.toString(taskParameters.getOrDefault("subAgent_type", ""), "");
        // A missing subAgent_type reads as "" and a null one as "", so both give false.
        boolean isSpecSubagent = isSubAgent && Objects.equals(subAgent_type, "spec-agent");
        isSpecSubagentMap.put(sessionId, isSpecSubagent);
        log.info("[SDD-Map] isSpecSubagentMap.put: sessionId={}, isSubAgent={}, subAgent_type={}, isSpecSubagent={}",
                sessionId, isSubAgent, subAgent_type, isSpecSubagent);
    }

    /**
     * Detects installation by an agent named "Sisyphus (Ultraworker)" in the agent block of the
     * kernel's config.
     */
    public static boolean hasInstallOmo() {
        JSONObject GlobalConfigResponse = getAgentConfig();
        return GlobalConfigResponse.containsKey("agent")
                && GlobalConfigResponse.getJSONObject("agent").containsKey("Sisyphus (Ultraworker)");
    }

    /**
     * Returns the parsed config, or an empty object on authentication failure, a null reply or
     * error.
     */
    public static JSONObject getAgentConfig() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            String response = OkHttpUtil.get(getKernelServerAddress() + "/config", header, null);
            if (response != null) {
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return new JSONObject();
                }
                return JSONObject.parseObject(response);
            }

        } catch (Exception e) {
            log.error("get global config failed:{}", e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Appends the first-stage instruction to the first text item, in the preferred chat language:
     * Chinese when the preference equals the Chinese locale, English otherwise.
     */
    private static void addSpecPrompt(JSONObject jsonObjectMessage) {
        // 取出 value 数组
        JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
        if (valueArray == null || valueArray.isEmpty()) {
            return;
        }
        // 遍历找到 type=text 的项并修改 input
        for (int idx = 0; idx < valueArray.size(); idx++) {
            JSONObject eachValue = (JSONObject) valueArray.get(idx);
            if (eachValue == null) {
                continue;
            }
            String type = eachValue.getString("type");
            JSONObject valueObj = eachValue.getJSONObject("value");
            if (valueObj == null) {
                continue;
            }
            if (Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");
                String language = I18nUtil
                        .getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
                // Both versions require the spec-requirement-agent Task tool for development
                // requests and ask a clarifying question for anything else.
                String specPart = ChatLangOptions.CHINESE.getLocale().equals(language)
                    ? "请首先分析请求是否为代码研发问题。"
                        + "如果是，不管这个问题是添加新特性还是bug修复，你必须调用spec-requirement-agent这个Task工具（注意：不是skill）"
                        + "进行需求规格设计，将设计结果进行简要总结后呈现给用户并回复用户是否需要修改文档（注意：不要调用question工具）。注意，禁止使用与brainstorming相关的skills。"
                        + "如果用户的请求不是代码研发任务，则不要回答该问题，而是通过问问题的形式向用户询问想实现什么研发任务。"
                    : "First, please analyze whether the request is a code development issue. If it is, regardless of whether the issue is about adding new features or fixing a bug, you must use the spec-requirement-agent tool (note: not a skill) to design the requirement specifications. After summarizing the design results, present them to the user and ask if the user needs to modify the documentation (note: do not invoke question tool). Do not use brainstorming related skills. If the user's request is not a code development task, do not answer the question. Instead, ask the user what development task they want to achieve in the form of a question.";
                String specInput = oriInput + "\n" + specPart;
                valueObj.put("input", specInput);
                return;
            }
        }
    }

    /**
     * Clears every per-session spec map for the session, including agent model, invocation count,
     * lit flags, stage, last-file record and the subagent flag, so the next spec chat there starts
     * from the first stage.
     */
    public void refreshSpecState(String sessionId) {
        agentModelMap.remove(sessionId);
        invokeSpecAgentTimesMap.remove(sessionId);
        hasManuallyLightUpMap.remove(sessionId);
        currentSpecModelMap.remove(sessionId);
        lastWrittenFileNameMap.remove(sessionId);
        lastWrittenFilePathMap.remove(sessionId);
        lastWrittenFileAbsolutePathMap.remove(sessionId);
        lastFileOriginMap.remove(sessionId);
        isSpecSubagentMap.remove(sessionId);
        log.info("[SDD-Map] refreshSpecState: all SDD maps cleared for sessionId={}", sessionId);
    }

    // 规格模式下为用户问题追加下一阶段的流程提示词
    private void updateNextStagePrompt(JSONObject jsonObjectMessage, String sessionId) {
        // Rechecked here as well, so direct calls also do nothing outside an ongoing spec chat.
        boolean isSpecModelChating = (boolean) Optional
            .ofNullable(jsonObjectMessage.getBoolean("isSpecModelChating"))
            .orElse(false);
        if (!isSpecModelChating) {
            return;
        }

        String Language = I18nUtil.getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);

        String messageType = jsonObjectMessage.getString("type");
        // Only question messages are changed, and only when their first value item is text; later
        // items are never touched.
        if (ChatMessageGetType.ADD_QUESTION.getType().equals(messageType)) {
            JSONArray valueArray = jsonObjectMessage.getJSONArray("value");
            if (valueArray == null || valueArray.isEmpty()) {
                return;
            }
            JSONObject firstValue = (JSONObject)valueArray.get(0);
            if (firstValue == null) {
                return;
            }
            String type = firstValue.getString("type");
            JSONObject valueObj = firstValue.getJSONObject("value");
            if (valueObj != null && Objects.equals(type, "text")) {
                String oriInput = valueObj.getString("input");

                String currentSpecModel = currentSpecModelMap.getOrDefault(sessionId, "");
                // With stage frameworkDesign the next stage is taskDesign, so option 1 names the
                // spec-task-agent tool and option 2 the spec-design-agent tool; option 3 always
                // points back to the first stage.
                String nextStage = SPEC_NEXT_STAGE.get(currentSpecModel);

                String cnSpecNextStagePrompt = "基于上述请求，请从以下流程中选择最合理的一个流程执行，记得将上一阶段生成文档的目录告诉下一个流程并要求其先读取上一阶段生成的文档(注意：除非请求中明确表达进入下一阶段，否则应谨慎选择进入下一阶段)：\n";
                cnSpecNextStagePrompt += "1. 如果我明确表示\"进入下一阶段\"，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get(nextStage)
                    + "进入下一阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage)
                    + "（若下一阶段为任务执行阶段，则根据生成的tasks.md开始执行编码任务；若此时发现tasks.md不存在或读取失败，则返回第三阶段：编码任务规划，并重新生成tasks.md，进行简要总结后呈现给用户并回复用户是否需要修改文档，注意：不要调用question工具，不要在没有回复用户是否需要修改文档的情况下就开始执行编码任务）\n";
                cnSpecNextStagePrompt += "2. 如果我要求\"重试\"或对当前文档提出修改意见，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get(currentSpecModel)
                    + "重新进入当前阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get(currentSpecModel)
                    + "\n";
                cnSpecNextStagePrompt += "3. 如果我提供了补充任务或新的任务，"
                    + SPEC_INHERENT_THREE_SUBAGENTS_CN.get("requirementDesign")
                    + "进入第一阶段："
                    + SPEC_DIFF_STAGE_TITLE_CN.get("requirementDesign")
                    + "\n";
                cnSpecNextStagePrompt += "4. 如果用户的请求不是代码研发任务，则不要回答该问题，而是通过问问题的形式向用户询问想实现什么研发任务。";

                String enSpecNextStagePrompt =
                    "Based on the above request, select the most reasonable process from the following processes. Remember to inform the next process of the directory of the documents generated in the previous phase and ask the next process to read the documents generated in the previous phase first. (Note: Unless the request clearly states to proceed to the next phase, Otherwise, you should carefully choose to proceed to the next stage: \n";
                enSpecNextStagePrompt += "1. If I clearly say \"to the next phase\", "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get(nextStage)
                    + "to the next phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)
                    + "(if the next phase is Task Execution, proceed with the coding tasks based on the generated tasks.md. If tasks.md is found to be non-existent or fails to be read, return to Phase 3: Task Planning, regenerate tasks.md, present a brief summary of tasks.md to the user, and ask whether the document needs modification. Note: Do not invoke the question tool, and do not proceed with the coding tasks without first responding to the user regarding whether the document requires modification.)\n";
                enSpecNextStagePrompt += "2. If I request a \"retry\" or make any suggestions for changes to the current document, "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get(currentSpecModel)
                    + "re-enter the current phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get(currentSpecModel)
                    + "\n";
                enSpecNextStagePrompt += "3. If I provide additional tasks or new tasks, "
                    + SPEC_INHERENT_THREE_SUBAGENTS_EN.get("requirementDesign")
                    + "back to the first phase:"
                    + SPEC_DIFF_STAGE_TITLE_EN.get("requirementDesign")
                    + "\n";
                enSpecNextStagePrompt += "4. If the user's request is not a code development task, do not answer this question, but instead ask the user what development task they want to achieve.";

                // Chinese when the preferred language equals the Chinese locale, English for any
                // other preference.
                String specNextStagePrompt = ChatLangOptions.CHINESE.getLocale().equals(Language) ?
                    cnSpecNextStagePrompt : enSpecNextStagePrompt;

                // The menu follows the user's text after a newline, so the model reads the request
                // first.
                String specInput = oriInput + "\n" + specNextStagePrompt;
                valueObj.put("input", specInput);

                // If the user's text is exactly "enter next stage" plus the next title, in either
                // language and with either title language, the current stage is marked lit
                // manually, so updateCurrentSpecState will not light it again automatically.
                if (oriInput.equals("进入下一阶段：" + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage)) ||
                    oriInput.equals("to the next phase: " + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)) ||
                    oriInput.equals("进入下一阶段：" + SPEC_DIFF_STAGE_TITLE_EN.get(nextStage)) ||
                    oriInput.equals("to the next phase: " + SPEC_DIFF_STAGE_TITLE_CN.get(nextStage))) {
                    log.info("Manually light up {}", currentSpecModel);
                    hasManuallyLightUpMap.computeIfAbsent(sessionId, k -> new HashMap<>()).put(currentSpecModel, true);
                    log.info("[SDD-Map] hasManuallyLightUpMap(inner).put: sessionId={}, specModel={}", sessionId, currentSpecModel);
                }
            }
        }
    }

    /**
     * 提交工具调用请求
     *
     * @param messageValue 消息值
     */
    public void submitToolCall(String messageValue) {
        // 不信任项目，不处理
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        log.info("active toolConfirm submitToolCall : {}", messageValue);
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject messageObj = JSON.parseObject(messageValue);
                // toolCallId is translated through queIdMap; an unknown ID gives an empty request
                // ID in the reply URL.
                String requestId = getRequestId(messageObj.getString("toolCallId"));
                String operation = messageObj.getString("operation");
                String sessionId = messageObj.getString("sessionId");
                if (StringUtils.isNotBlank(sessionId)) {
                    getInstance(project).startOutput(sessionId);
                }
                String url = getKernelServerAddress()
                        + String.format("/question/%s/reply?directory=%s",
                        requestId, project.getBasePath());
                Map<String, Object> request = new HashMap<>();
                JSONArray answers = new JSONArray();
                // A JSON array in operation is sent as the answers; any other string is wrapped as
                // [[operation]], so "yes" becomes [["yes"]].
                try {
                    answers = JSON.parseArray(operation);
                } catch (Exception e) {
                    log.warn("submitToolCall is not array ! msg: {}", e.getMessage());
                    JSONArray operations = new JSONArray();
                    operations.add(operation);
                    answers.add(operations);
                }
                request.put("answers", answers);
                String response = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(request));
                log.info("submitToolCall response: {}", response);

                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                // The session is marked as outputting again only after a reply that was not an
                // authentication failure.
                sessionStatus.put(sessionId, true);
            } catch (Exception e) {
                log.error("createSession error : ", e);
            }
        });
    }

    /**
     * One-shot lookup: a found ID is removed, so a second submit for the same tool call gets "".
     */
    private String getRequestId(String id) {
        String requestId = queIdMap.get(id);
        if (StringUtils.isNotEmpty(requestId)) {
            queIdMap.remove(id);
            return requestId;
        }
        log.info("id not found : {}", id);
        return "";
    }

    /**
     * 查询自定义命令
     */
    public void queryCommands() {
        // 不信任项目，不处理
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        // Fetches this project's custom commands and forwards the parsed list to the webview.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String url = getKernelServerAddress() + String.format("/command?directory=%s", project.getBasePath());
                String response = OkHttpUtil.get(url, new HashMap<>(), null);

                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                log.error("command response {}", response);
                JSONArray commands = JSONArray.parseArray(response);
                JSONObject result = new JSONObject();
                result.put("type", ChatMessagePostType.RETURN_CUSTOM_COMMAND_LIST.getType());
                result.put("value", commands);
                ChatMessageManager.getInstance(project)
                        .sendCodeAgentMessage(JSON.toJSONString(result), false, false);
            } catch (Exception e) {
                log.error("query command error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Static so callers holding only a manager can end a response; the done message has an empty
     * id and menu task "plan-execute".
     */
    public static void sendDoneMessage(ChatMessageManager chatMessageManager, String status, String sessionId) {
        log.info("发送【done】消息");
        ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
        respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
        respDoneMessage.setId("");
        respDoneMessage.setChatId(sessionId);
        respDoneMessage.setMenuTask("plan-execute");
        respDoneMessage.setStatus(status);
        String respDoneMessageStr = JSON.toJSONString(respDoneMessage);
        log.info("webview log sendDoneMessage: {}", respDoneMessageStr);
        chatMessageManager.sendCodeAgentMessage(respDoneMessageStr, false, false);
    }

    public static void sendAbnormalityMessage(Project project, ChatMessageManager chatMessageManager) {
        // Falls back to "" when no session is current, then sends an UnknownError payload with the
        // localized server-restart message.
        String sessionId = getInstance(project).getSessionId() == null ? "" : getInstance(project).getSessionId();
        sendAbnormalityMessage(project, chatMessageManager, sessionId, String.format("{\"name\": \"UnknownError\",\"data\": {\"message\": \"%s\"}}", I18nBundle.message("kernel.server.restart")));
    }

    /**
     * Signals completion of one subagent session, with chat ID lifted to the root, the given
     * parent and the current sendId.
     */
    public void sendSubAgentDoneMessage(ChatMessageManager chatMessageManager, String selfSessionId, String parentId) {
        AgentMessage agentMessage = new AgentMessage();
        AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
        agentMessageDoneVO.setParentId(parentId);
        agentMessageDoneVO.setSessionId(getRootMainSessionId(selfSessionId));
        agentMessageDoneVO.setSelfSessionId(selfSessionId);
        agentMessageDoneVO.setStatus("completed");
        agentMessage.setPayload(agentMessageDoneVO);
        agentMessage.setSendId(sendId);
        agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
        String agentMessageStr = JSON.toJSONString(agentMessage);
        log.info("webview log sendSubAgentDoneMessage: {}", agentMessageStr);
        chatMessageManager.sendCodeAgentMessageAndDone(agentMessageStr, false, false);
    }

    /**
     * Tells the webview to start its prompt timer for the session; callAgentKernel sends this just
     * before posting the question.
     */
    public void notifyStartPromptTimer(ChatMessageManager chatMessageManager, String sessionId) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.START_PROMPT_TIMER.getType());
        chatMessage.setValue(sessionId);
        chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * Static entry that reaches instance state through getInstance(project): root and parent IDs
     * come from the session links and sendId from the last acknowledgement. errorMessage must be a
     * JSON object string, since it is parsed into errorInfo.
     */
    public static void sendAbnormalityMessage(Project project, ChatMessageManager chatMessageManager, String sessionId, String errorMessage) {
        log.info("send Abnormality message");
        AgentMessage agentMessage = new AgentMessage();
        AgentErrorVO agentErrorVO = new AgentErrorVO();
        agentErrorVO.setSelfSessionId(sessionId == null ? "" : sessionId);
        agentErrorVO.setSessionId(getInstance(project).getRootMainSessionId(sessionId));
        agentErrorVO.setParentId(getInstance(project).getParentSessionId(sessionId));
        agentErrorVO.setErrorInfo(JSONObject.parseObject(errorMessage));
        agentMessage.setSendId(getInstance(project).getSendId());
        agentMessage.setPayload(agentErrorVO);
        agentMessage.setType(AgentMessageType.REQUEST_ERROR_AGENT.getType());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
    }

    /**
     * 获取权限策略
     */
    public void getSecurityPolicy() {
        // Forwards the global permission policy body to the webview unparsed.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // 构建全局权限URL
                String tempUrl = getKernelServerAddress() + "/permission/global";
                String response = OkHttpUtil.get(tempUrl, new HashMap<>(), null);
                // 检测是否为认证失败消息
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return;
                }
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.RETURN_SECURITY_POLICY.getType());
                chatMessage.setValue(response);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("getSecurityPolicy error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 白名单操作
     */
    public void whiteListOperate(String messageValue) {
        // The "query" action GETs the white list and forwards it; every other action POSTs the
        // whole message, action field included, and forwards nothing.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject message = JSON.parseObject(messageValue);
                String action = message.getString("action");
                String url = getKernelServerAddress() + "/whitelist/global/white-list";
                String resp;
                if ("query".equalsIgnoreCase(action)) {
                    resp = OkHttpUtil.get(url, new HashMap<>(), null);

                    // 检测是否为认证失败消息
                    if ("Unauthorized".equals(resp)) {
                        log.error("Authentication failed: {}", resp);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", ChatMessageGetType.RETURN_WHITE_LIST.getType());
                    jsonObject.put("value", resp);
                    ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
                } else {
                    resp = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(message));

                    // 检测是否为认证失败消息
                    if ("Unauthorized".equals(resp)) {
                        log.error("Authentication failed: {}", resp);
                        return;
                    }
                }
                log.info("whiteListOperate resp : {}", resp);
            } catch (Exception e) {
                log.error("whiteListOperate error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 网络策略请求
     */
    public void networkPolicyOperate(String message, boolean isGetNetworkPolicy) {
        // GET when isGetNetworkPolicy, otherwise POST {networkPolicy: message}. Only the policy
        // field of the reply is forwarded, and an empty or null reply stops before that.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String url = getKernelServerAddress() + "/sandbox/network-policy";
                String resp;
                if (isGetNetworkPolicy) {
                    resp = OkHttpUtil.get(url, new HashMap<>(), null);
                } else {
                    JSONObject body = new JSONObject();
                    body.put("networkPolicy", message);
                    resp = OkHttpUtil.post(url, new HashMap<>(), OkHttpUtil.getRequestBody(body));
                }
                // 检测是否为认证失败消息
                if ("Unauthorized".equals(resp)) {
                    log.error("Authentication failed: {}", resp);
                    return;
                }

                log.info("networkPolicyRequest resp : {}", resp);
                JSONObject respJson = JSON.parseObject(resp);
                if (ObjectUtils.isEmpty(respJson)) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_NETWORK_POLICY.getType());
                // 获取network-policy部分
                jsonObject.put("value", respJson.getString("policy"));
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
                // 接口调用成功，选中custom被用户记录下来时，出现自定义文档
                if (!isGetNetworkPolicy && "custom".equalsIgnoreCase(message)) {
                    // After the policy is set to "custom" and the kernel answered, the sandbox
                    // custom config file is opened for editing.
                    JSONObject messageValue = new JSONObject();
                    messageValue.put("type", "SANDBOX_CUSTOM_CONFIG");
                    AgentService.getInstance(project).navigateToFile(JSONObject.toJSONString(messageValue));
                }
            } catch (Exception e) {
                log.error("networkPolicyRequest error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Lists preferences on the application pool. Type "project" lists project memories filtered by
     * query; any other or missing type lists personal preferences. Errors send an error-shaped
     * value, while null or unparsable input sends nothing.
     */
    public void listPreferences(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCES_LIST.getType());
            try {
                if (messageValue == null) {
                    log.error("listPreferences error: messageValue is null");
                    return;
                }
                JSONObject message = JSON.parseObject(messageValue);
                if (message == null) {
                    log.error("listPreferences error: parse messageValue failed");
                    return;
                }
                String prefType = message.getString("type");
                JSONObject valueObj;
                if ("project".equalsIgnoreCase(prefType)) {
                    valueObj = listProjectPreferences(message);
                } else {
                    // 默认为用户级查询
                    valueObj = listPersonalPreferences();
                }

                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("listPreferences error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.list.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    /**
     * Routes the action to the project or personal operation, records telemetry with overwrite
     * true only for "updated", then re-lists by calling listPreferences with the same message.
     */
    public void preferencesOperate(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                if (messageValue == null) {
                    log.error("preferencesOperate error: messageValue is null");
                    return;
                }
                JSONObject message = JSON.parseObject(messageValue);
                if (message == null) {
                    log.error("preferencesOperate error: parse messageValue failed");
                    return;
                }

                String action = message.getString("action");
                String prefType = message.getString("type");
                JSONObject preference = message.getJSONObject("preference");
                String otlpType = "";
                Boolean otlpOverwrite = false;
                // 根据类型决定调用的 API（默认为用户级操作）
                if ("project".equalsIgnoreCase(prefType)) {
                    otlpType = operateProjectPreference(action, preference);
                } else {
                    // 默认为用户级操作
                    otlpType = operatePersonalPreference(action, message, preference);
                }

                // Only a modify reports "updated", so only modifications count as overwrites in
                // telemetry.
                otlpOverwrite = "updated".equals(otlpType);

                // otlp接口
                userOperationPreferencesAndDot(project, otlpType, otlpOverwrite, prefType);

                // 操作后调用列表查询 API
                listPreferences(messageValue);

            } catch (Exception e) {
                log.error("preferencesOperate error : {}", e.getMessage());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCES_LIST.getType());

                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.operate.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);

                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });

    }

    /**
     * The plugin counts as enabled only when the policy bundle exists and its first memory plugin
     * entry is present and open; the status is pushed either way.
     */
    private void initProjectMemoryConfig(Project project) {
        PolicyBundleResponse policyBundleResponse = PolicyCenterService.getPolicyBundleResponse();
        boolean memoryPluginEnable = false;
        if (policyBundleResponse != null) {
            List<LanguageInfo> memoryPluginList = policyBundleResponse.getMemoryPlugin();
            memoryPluginEnable = CollectionUtils.isNotEmpty(memoryPluginList) && memoryPluginList.get(0) != null
                    && memoryPluginList.get(0).isOpen();
        }
        // 更新项目级记忆插件状态
        updateProjectMemoryPluginStatus(memoryPluginEnable);
        if (memoryPluginEnable) {
            pluginsInitOverListProjectPreferencesAndDot(project);
        }
    }

    /**
     * 记忆插件状态
     * 
     * @param memoryPluginEnable 是否开启记忆插件
     */
    public void updateProjectMemoryPluginStatus(boolean memoryPluginEnable) {
        // The cache is set before the PUT, so it holds the requested state even if the request
        // fails.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                memoryPluginCache = memoryPluginEnable;
                JSONObject body = new JSONObject();
                body.put("memory_plugin", memoryPluginCache);
                OkHttpUtil.put(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(),
                        OkHttpUtil.getRequestBody(body));

                log.info("updateProjectMemoryPluginStatus memory_plugin: {}", memoryPluginEnable);
            } catch (Exception e) {
                log.error("updateProjectMemoryPluginStatus error : {}", e.getMessage());
            }

        });
    }

    /**
     * Emits one telemetry record per personal preference, only while the preference switch cache
     * is on. The cache starts FALSE and is set by queryPreferenceStatus, modifyPreferenceStatus or
     * its setter, so this does nothing before one of them ran.
     */
    private void pluginsInitOverListPreferencesAndDot(Project project) {
        if (!preferenceStatusSwitchCache) {
            log.info("listPreferencesAndDot switch close!");
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONArray respObj = queryPreferences();
                respObj.forEach(per -> {
                    JSONObject preJs = (JSONObject) per;
                    AttributesBuilder attributes = Attributes.builder()
                            .put("setting.source", "inferred")
                            .put("preference.key", preJs.getString("type"))
                            .put("preference.category", "")
                            .put("preference.scope", "user")
                            .put("preference.value_type", "string")
                            .put("setting.status", "pluginActive")
                            .put("setting.overwrite", false)
                            .put("memory.project", "user");
                    OtlpService.instance(project).userPreferences("memory.preference_setting", attributes);
                });
            } catch (Exception e) {
                log.error("listPreferencesAndDot error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Emits one project-scope telemetry record per project memory, with the preference key always
     * "memory"; gated by the same switch cache.
     */
    private void pluginsInitOverListProjectPreferencesAndDot(Project project) {
        if (!preferenceStatusSwitchCache) {
            log.info("listPreferencesAndDot switch close!");
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONArray respObj = queryProjectPreferences(new JSONObject());
                respObj.forEach(per -> {
                    JSONObject preJs = (JSONObject) per;
                    AttributesBuilder attributes = Attributes.builder()
                            .put("setting.source", "manual")
                            .put("preference.key", "memory")
                            .put("preference.category", "")
                            .put("preference.scope", "project")
                            .put("preference.value_type", "string")
                            .put("setting.status", "pluginActive")
                            .put("setting.overwrite", false)
                            .put("memory.project", "project");
                    OtlpService.instance(project).userPreferences("memory.preference_setting", attributes);
                });
            } catch (Exception e) {
                log.error("listProjectPreferencesAndDot error : {}", e.getMessage(), e);
            }
        });
    }

    /**
     * 查询记忆配置开关状态
     */
    public void queryPreferenceStatus() {
        // Refreshes both caches from the kernel's status and memory_plugin fields and forwards the
        // reply. Boolean.valueOf treats anything other than "true", in any case, as false. An
        // empty or unparsable reply sends nothing.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCE_STATUS.getType());
            try {
                String resp = OkHttpUtil.get(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(), null);
                log.info("queryPreferenceStatus resp : {}", resp);

                if (resp == null || resp.isEmpty()) {
                    log.error("queryPreferenceStatus error: resp is null or empty");
                    return;
                }

                JSONObject respObj = JSON.parseObject(resp);
                if (respObj == null) {
                    log.error("queryPreferenceStatus error: parse resp failed");
                    return;
                }
                if (respObj.containsKey("status")) {
                    preferenceStatusSwitchCache = Boolean.valueOf(respObj.getString("status"));
                }
                if (respObj.containsKey("memory_plugin")) {
                    memoryPluginCache = Boolean.valueOf(respObj.getString("memory_plugin"));
                }
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.query.success"));
                valueObj.put("result", "success");
                valueObj.put("data", respObj);
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("queryPreferenceStatus error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.query.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    /**
     * 开关按钮设置
     * 
     * @param messageValue 开关设置消息
     */
    public void modifyPreferenceStatus(String messageValue) {
        // Sends the requested switch together with the cached memory plugin state, so changing the
        // switch never changes the plugin state. The switch cache is updated from the request
        // first and again from the reply.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (messageValue == null) {
                log.error("modifyPreferenceStatus error: messageValue is null");
                return;
            }
            JSONObject body = JSON.parseObject(messageValue);
            if (body == null) {
                log.error("modifyPreferenceStatus error: parse messageValue failed");
                return;
            }
            if (body.containsKey("status")) {
                preferenceStatusSwitchCache = Boolean.valueOf(body.getString("status"));
            }
            // The cached plugin state overrides any memory_plugin value in the incoming message.
            body.put("memory_plugin", memoryPluginCache);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_PREFERENCE_STATUS.getType());
            try {
                String resp = OkHttpUtil.put(getKernelServerAddress() + "/cag/memory/status", new HashMap<>(),
                        OkHttpUtil.getRequestBody(body));
                log.info("modifyPreferenceStatus resp : {}", resp);

                JSONObject respObj = JSON.parseObject(resp);
                if (respObj == null) {
                    log.error("modifyPreferenceStatus error: parse resp failed");
                    return;
                }
                if (respObj.containsKey("status")) {
                    preferenceStatusSwitchCache = Boolean.valueOf(respObj.getString("status"));
                }
                if (respObj.containsKey("memory_plugin")) {
                    memoryPluginCache = Boolean.valueOf(respObj.getString("memory_plugin"));
                }
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.save.success"));
                valueObj.put("result", "success");
                JSONObject dataObj = new JSONObject();
                dataObj.put("status", preferenceStatusSwitchCache);
                dataObj.put("memory_plugin", memoryPluginCache);
                valueObj.put("data", dataObj);
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            } catch (Exception e) {
                log.error("modifyPreferenceStatus error : {}", e.getMessage());
                JSONObject valueObj = new JSONObject();
                valueObj.put("message", I18nBundle.message("preference.status.save.failed"));
                valueObj.put("result", "error");
                valueObj.put("data", e.getMessage());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false,
                        false);
            }
        });
    }

    /**
     * 获取计划任务列表
     */
    public void getCronTasks(boolean isRefresh, String messageValue) {
        // Builds the query: directory, optional refresh, hasLogs always, encoded titleKeyword and
        // keyword when non-blank, excludeDeleted only when true, then pageSize and pageNum, 0 when
        // missing. Refresh with hasLogs false and page 2 of 10 ends
        // "&refresh=true&hasLogs=false&pageSize=10&pageNum=2".
        if (StringUtils.isBlank(messageValue)) {
            log.error("getCronTasks: the messageValue is empty");
            return;
        }
        log.info("getCronTasks: messageValue : {}, isRefresh {}", messageValue, isRefresh);
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String projectPath = project.getBasePath();
                JSONObject messageObj = (JSONObject) JSON.parse(messageValue);

                String path = "/cag/cron/tasks?directory=" + projectPath;

                StringBuilder pathBuilder = new StringBuilder();

                if (isRefresh) {
                    pathBuilder.append("&refresh=true");
                }
                // hasLogs and excludeDeleted are unboxed, so a missing value throws and the
                // exception result is sent instead.
                boolean hasLogs = messageObj.getBoolean("hasLogs");
                if (hasLogs) {
                    pathBuilder.append("&hasLogs=true");
                } else {
                    pathBuilder.append("&hasLogs=false");
                }
                String titleKeyword = messageObj.getString("titleKeyword");
                if (StringUtils.isNotBlank(titleKeyword)) {
                    pathBuilder.append("&titleKeyword=").append(URLEncoder.encode(titleKeyword, StandardCharsets.UTF_8));
                }

                String keyword = messageObj.getString("keyword");
                if (StringUtils.isNotBlank(keyword)) {
                    pathBuilder.append("&keyword=").append(URLEncoder.encode(keyword, StandardCharsets.UTF_8));
                }

                boolean excludeDeleted = messageObj.getBoolean("excludeDeleted");
                if (excludeDeleted) {
                    pathBuilder.append("&excludeDeleted=").append(excludeDeleted);
                }

                int pageSize = messageObj.getIntValue("pageSize");

                int pageNum = messageObj.getIntValue("pageNum");

                pathBuilder.append("&pageSize=").append(pageSize).append("&pageNum=").append(pageNum);

                path = path + pathBuilder.toString();

                String resp = OkHttpUtil.get(getKernelServerAddress() + path, new HashMap<>(), null);
                log.debug("getCronTasks resp : {}", resp);
                // Success means the reply has no error field; a reply that parses to null throws
                // and takes the exception path.
                JSONObject respObj = JSON.parseObject(resp);
                // 判断是否成功
                sendCronTasksResult(respObj, StringUtils.isBlank(respObj.getString("error")), "");
            } catch (Exception e) {
                log.error("getCronTasks error : {}", e.getMessage());
                sendCronTasksResult(new JSONObject(), false,
                        I18nBundle.message("scheduled.task.list.exception.tip"));
            }
        });
    }

    /**
     * 发送计划任务列表结果
     */
    private void sendCronTasksResult(JSONObject respObj, boolean success, String error) {
        // Rewrites task agent IDs to webview names before sending. On failure an explicit error
        // text wins; otherwise the first kernel error's message is used.
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_CRON_TASKS.getType());
        respObj.put("tasks", transformAgentId(respObj));
        // 判断是否成功
        if (success) {
            respObj.put("success", success);
        } else {
            respObj.put("success", success);
            // 取报错信息
            respObj.put("error",
                    StringUtils.isBlank(error) ? getError(respObj.getJSONArray("error")) : error);
        }
        result.put("value", respObj);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    /**
     * 获取列表接口错误信息
     */
    private String getError(JSONArray error) {
        // First entry's message only; an absent or empty error list gives "".
        if (error == null || error.isEmpty()) {
            return "";
        }
        JSONObject errorObj = (JSONObject) error.get(0);
        return errorObj.getString("message");
    }

    /**
     * 智能体枚举变更
     */
    private JSONArray transformAgentId(JSONObject respObj) {
        // Inverse of getCreateRequestBody's mapping: build → CodeAgent, team-leader → AgentTeam,
        // others unchanged. The task objects are modified in place and collected into a new array.
        JSONArray tasks = respObj.getJSONArray("tasks");
        if (tasks == null) {
            return new JSONArray();
        }
        JSONArray res = new JSONArray();
        for (Object task : tasks) {
            JSONObject temp = (JSONObject) task;
            String agentId = temp.getString("agentID");
            String agentIdTransformed = "";
            switch (agentId) {
                case "build":
                    agentIdTransformed = "CodeAgent";
                    break;
                case "team-leader":
                    agentIdTransformed = "AgentTeam";
                    break;
                default:
                    agentIdTransformed = agentId;
                    break;
            }

            temp.put("agentID", agentIdTransformed);
            res.add(temp);
        }
        return res;
    }

    /**
     * 删除计划任务
     */
    public void deleteCronTask(String messageValue) {
        // Accepts either a bare ID array or an object holding ids. Success needs at least one
        // deletion and no failures; per-task failures are gathered as "taskId: error; " text.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                log.info("deleteCronTask messageValue : {}", messageValue);
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks/delete?directory=" + projectPath;
                JSONObject requestBody = new JSONObject();
                Object idsObj = JSON.parse(messageValue);
                // Any other JSON shape sends a request without ids.
                if (idsObj instanceof JSONArray) {
                    requestBody.put("ids", idsObj);
                } else if (idsObj instanceof JSONObject) {
                    requestBody.put("ids", ((JSONObject) idsObj).getJSONArray("ids"));
                }
                String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("deleteCronTask resp : {}", resp);

                JSONObject respObj = JSON.parseObject(resp);
                JSONArray results = respObj.getJSONArray("results");
                // 判断是否删除成功
                int deletedCount = respObj.getIntValue("deletedCount");
                // Two tasks with one failure give deletedCount 1 and failedCount 1, so the result
                // is a failure listing that task's error.
                int failedCount = respObj.getIntValue("failedCount");
                StringBuilder errorMsg = new StringBuilder();
                for (int i = 0; i < results.size(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    if (!item.getBooleanValue("success")) {
                        errorMsg.append(item.getString("taskId")).append(": ").append(item.getString("error"))
                                .append("; ");
                    }
                }
                // The gathered text becomes the error; when it is empty the first result's error
                // is used instead.
                sendDeleteCronTaskResult(respObj.getJSONArray("results"), deletedCount > 0 && failedCount == 0,
                        errorMsg.toString());

            } catch (Exception e) {
                log.error("deleteCronTask error : {}", e.getMessage());
                sendDeleteCronTaskResult(null, false, I18nBundle.message("scheduled.task.delete.exception.tip"));
            }
        });
    }

    /**
     * 发送删除计划任务结果
     */
    private void sendDeleteCronTaskResult(JSONArray results, boolean success, String error) {
        // Sends only success and, on failure, an error text; results themselves never reach the
        // webview.
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_DELETE_CRON_TASK.getType());
        JSONObject value = new JSONObject();
        if (success) {
            value.put("success", success);
        } else {
            value.put("success", false);
            value.put("error", StringUtils.isBlank(error) ? getDeleteErrorMessage(results) : error);
        }
        result.put("value", value);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    /**
     * Reads the first result's error; a null array gives "".
     */
    private String getDeleteErrorMessage(JSONArray results) {
        if (results == null) {
            return "";
        }
        JSONObject result = (JSONObject) results.get(0);
        return result.getString("error");
    }

    /**
     * 创建计划任务
     */
    public void createCronTask(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            log.info("createCronTask start, messageValue : {}", messageValue);
            try {
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks?directory=" + projectPath;

                JSONObject requestBody = getCreateRequestBody(messageValue);

                String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("createCronTask resp : {}", resp);
                JSONObject respObj = JSON.parseObject(resp);

                sendCreateCronTasksResult(respObj, "");

            } catch (Exception e) {
                log.error("createCronTasks error : {}", e.getMessage());
                sendCreateCronTasksResult(new JSONObject(), I18nBundle.message("scheduled.task.create.exception.tip"));
            }
        });
    }

    /**
     * Maps webview agent names to kernel names (CodeAgent → build, AgentTeam → team-leader), then
     * wraps the task in a one-item tasks array.
     */
    private JSONObject getCreateRequestBody(String messageValue) {
        JSONObject messageObj = (JSONObject) JSON.parse(messageValue);
        JSONObject requestBody = new JSONObject();
        String agentId = messageObj.getString("agentID");
        String agentIdTransformed = "";
        switch (agentId) {
            case "CodeAgent":
                agentIdTransformed = "build";
                break;
            case "AgentTeam":
                agentIdTransformed = "team-leader";
                break;
            default:
                agentIdTransformed = agentId;
                break;
        }
        messageObj.put("agentID", agentIdTransformed);
        // Every created task is forced to recurring and to the inferhub-provider provider,
        // whatever the webview sent.
        messageObj.put("recurring", true);
        messageObj.put("providerID", "inferhub-provider");
        JSONArray tasks = new JSONArray();
        tasks.add(messageObj);
        requestBody.put("tasks", tasks);
        return requestBody;
    }

    /**
     * 发送新建计划任务结果
     */
    private void sendCreateCronTasksResult(JSONObject respObj, String error) {
        // Success is judged by createdCount > 0; the count is also copied to the top level of the
        // message.
        JSONObject result = new JSONObject();
        result.put("type", ChatMessagePostType.RETURN_CREATE_CRON_TASK.getType());
        result.put("createdCount", respObj.getIntValue("createdCount"));
        // 判断接口是否成功
        if (respObj.getIntValue("createdCount") > 0) {
            respObj.put("success", true);
        } else {
            respObj.put("success", false);
            respObj.put(
                    "error", StringUtils.isBlank(error) ? getCreateError(respObj.getJSONArray("results")) : error);
        }
        // Only the first result is echoed back as task.
        JSONArray resultsArr = respObj.getJSONArray("results");
        if (resultsArr != null && !resultsArr.isEmpty()) {
            // 只取一个就行
            respObj.put("task", resultsArr.get(0));
        }
        result.put("value", respObj);
        ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
    }

    private String getCreateError(JSONArray results) {
        if (results == null) {
            return "";
        }
        JSONObject result = (JSONObject) results.get(0);
        return result.getString("message");
    }

    /**
     * 更新计划任务
     */
    public void updateCronTask(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            log.info("updateCronTask start, messageValue : {}", messageValue);
            try {
                String projectPath = project.getBasePath();

                String path = "/cag/cron/tasks?directory=" + projectPath;

                JSONObject requestBody = getUpdateRequestBody(messageValue);

                String resp = OkHttpUtil.put(getKernelServerAddress() + path, new HashMap<>(),
                        OkHttpUtil.getRequestBody(requestBody));
                log.debug("updateCronTask resp : {}", resp);
                JSONObject respObj = JSON.parseObject(resp);

                // Success means updatedCount > 0; a missing count throws and the exception result
                // is sent.
                sendUpdateCronTaskResult(respObj, respObj.getInteger("updatedCount") > 0, "");

            } catch (Exception e) {
                log.error("updateCronTask error : {}", e.getMessage());
                sendUpdateCronTaskResult(new JSONObject(), false,
                        I18nBundle.message("scheduled.task.update.exception.tip"));
            }
        });
    }

	/**
	 * Same agent-name mapping as creation, but without forcing recurring or the provider, so those
	 * fields keep the webview's values.
	 */
	private JSONObject getUpdateRequestBody(String messageValue) {
		JSONObject messageObj = (JSONObject) JSON.parse(messageValue);
		String agentId = messageObj.getString("agentID");
		String agentIdTransformed = "";
		switch (agentId) {
			case "CodeAgent": {
				agentIdTransformed = "build";
				break;
			}
			case "AgentTeam": {
				agentIdTransformed = "team-leader";
				break;
			}
			default: {
				agentIdTransformed = agentId;
				break;
			}
		}
		messageObj.put("agentID", agentIdTransformed);
		JSONObject requestBody = new JSONObject();
		JSONArray tasks = new JSONArray();
		tasks.add(messageObj);
		requestBody.put("tasks", tasks);
		return requestBody;
	}

	/**
	 * Unlike creation, a fresh value object is built, so only success, error and task reach the
	 * webview.
	 */
	private void sendUpdateCronTaskResult(JSONObject respObj, boolean success, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_UPDATE_CRON_TASK.getType());
		JSONObject value = new JSONObject();
		// When results is present and non-empty, its first entry is echoed back as the task.
		JSONArray results = respObj.getJSONArray("results");
		if (success) {
			value.put("success", true);
		} else {
			value.put("success", false);
			value.put("error", StringUtils.isBlank(error) ? getErrorMessage(respObj.getJSONArray("results")) : error);
		}
		if (results != null && !results.isEmpty()) {
			value.put("task", results.get(0));
		}
		result.put("value", value);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	/**
	 * 处理立即执行请求
	 *
	 * @param messageValue 定时任务执行信息
	 */
	public void fireCronTask(String messageValue) {
		// Asks the kernel to run the given tasks immediately and reports success when at least one
		// fired.
		AppExecutorUtil.getAppExecutorService().submit(() -> {
			log.info("fireCronTask start, messageValue : {}", messageValue);
			try {
				String projectPath = project.getBasePath();
				String path = "/cag/cron/tasks/fire?directory=" + projectPath;
				JSONObject requestBody = getFireCronTaskRequestBody(messageValue);
				String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
						OkHttpUtil.getRequestBody(requestBody));
				log.debug("fireCronTask resp : {}", resp);
				JSONObject respObj = JSON.parseObject(resp);
				sendFireCronTaskResult(respObj, "");
			} catch (Exception e) {
				log.error("fireCronTask error : {}", e.getMessage());
				sendFireCronTaskResult(new JSONObject(),
						I18nBundle.message("scheduled.task.execute.exception.tip"));
			}
		});
	}

	/**
	 * Same ids handling as deletion; any other JSON shape sends an empty body.
	 */
	private JSONObject getFireCronTaskRequestBody(String messageValue) {
		JSONObject fireRequestBody = new JSONObject();
		Object idsObj = JSON.parse(messageValue);
		if (idsObj instanceof JSONArray) {
			fireRequestBody.put("ids", idsObj);
		} else if (idsObj instanceof JSONObject) {
			fireRequestBody.put("ids", ((JSONObject) idsObj).getJSONArray("ids"));
		}
		return fireRequestBody;
	}

	/**
	 * Success means firedCount > 0; otherwise the explicit error or the first result's message is
	 * shown.
	 */
	private void sendFireCronTaskResult(JSONObject respObj, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_FIRE_CRON_TASK.getType());
		JSONObject value = new JSONObject();
		if (respObj.getIntValue("firedCount") > 0) {
			value.put("success", true);
		} else {
			value.put("success", false);
			value.put("error", StringUtils.isBlank(error) ? getErrorMessage(respObj.getJSONArray("results")) : error);
		}
		result.put("value", value);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	/**
	 * First result's message; a null array gives "".
	 */
	private String getErrorMessage(JSONArray results) {
		if (results == null) {
			return "";
		}
		JSONObject result = (JSONObject) results.get(0);
		return result.getString("message");
	}

	/**
	 * 获取定时任务日志列表
	 *
	 * @param messageValue 定时任务日志列表信息
	 */
	public void searchCronTaskLogs(String messageValue) {
		// Fetches a page of task run logs for this project; the filters below are appended only
		// when non-blank.
		AppExecutorUtil.getAppExecutorService().submit(() -> {
			log.info("searchCronTaskLogs start, messageValue : {}", messageValue);
			try {
				String projectPath = project.getBasePath();
				Object messageObj = JSON.parse(messageValue);
				String status = ((JSONObject) messageObj).getString("status");
				String sessionStatus = ((JSONObject) messageObj).getString("sessionStatus");
				String humanSchedule = ((JSONObject) messageObj).getString("humanSchedule");
				String firedAtStart = ((JSONObject) messageObj).getString("firedAtStart");
				String firedAtEnd = ((JSONObject) messageObj).getString("firedAtEnd");
				int pageSize = ((JSONObject) messageObj).getIntValue("pageSize");
				int pageNum = ((JSONObject) messageObj).getIntValue("pageNum");
				// pageSize and pageNum default to 0 when missing, since getIntValue returns 0 for
				// absent keys.
				String path = "/cag/cron/tasks/logs?directory=" + projectPath
						+ "&pageSize=" + pageSize
						+ "&pageNum=" + pageNum;
				StringBuilder pathBuilder = new StringBuilder();
				if (StringUtils.isNotBlank(status)) {
					pathBuilder.append("&status=").append(status);
				}
				if (StringUtils.isNotBlank(sessionStatus)) {
					pathBuilder.append("&sessionStatus=").append(sessionStatus);
				}
				if (StringUtils.isNotBlank(humanSchedule)) {
					pathBuilder.append("&humanSchedule=").append(humanSchedule);
				}
				if (StringUtils.isNotBlank(firedAtStart)) {
					pathBuilder.append("&firedAtStart=").append(firedAtStart);
				}
				if (StringUtils.isNotBlank(firedAtEnd)) {
					pathBuilder.append("&firedAtEnd=").append(firedAtEnd);
				}
				path = path + pathBuilder.toString();
				String resp = OkHttpUtil.get(getKernelServerAddress() + path, new HashMap<>(), null);
				log.debug("searchCronTaskLogs resp : {}", resp);
				JSONObject respObj = JSON.parseObject(resp);
				sendSearchCronTaskLogsResult(respObj, StringUtils.isBlank(respObj.getString("error")), "");
			} catch (Exception e) {
				log.error("searchCronTaskLogs error : {}", e.getMessage());
				sendSearchCronTaskLogsResult(new JSONObject(),false,
						I18nBundle.message("scheduled.task.log.list.exception.tip"));
			}
		});
	}

	/**
	 * Same success and error rules as the task list: an explicit error wins, otherwise the first
	 * kernel error's message.
	 */
	private void sendSearchCronTaskLogsResult(JSONObject respObj, boolean success, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_LOGS_CRON_TASK.getType());
		if (success) {
			respObj.put("success", success);
		} else {
			respObj.put("success", success);
			respObj.put("error", StringUtils.isBlank(error) ? getError(respObj.getJSONArray("error")) : error);
		}
		result.put("value", respObj);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	public JSONObject getLatestSessionHistoryObj(Project project, String lastestChatId) {
		// Normalises the ID to the "ses_" prefix, so "abc" becomes "ses_abc"; an already prefixed
		// ID is kept.
		if (!lastestChatId.startsWith("ses_")) {
			lastestChatId = "ses_" + lastestChatId;
		}
		JSONObject historyObj = new JSONObject();
		try {
			String tempUrl = getKernelServerAddress() + "/cag/session/" + lastestChatId;
			String response = OkHttpUtil.get(tempUrl, new HashMap<>(), null);
			if ("Unauthorized".equals(response)) {
				log.error("Authentication failed: {}", response);
				return historyObj;
			}
			JSONObject tempObj = JSONObject.parseObject(response);
			if (tempObj == null) {
				return historyObj;
			}
			historyObj.put("chatId", tempObj.getString("id"));
			JSONObject extraParams = null;
			String extraInfo = null;
			// originSession is stored as a JSON string in the metadata and parsed back into the
			// parameters.
			if (tempObj.containsKey("metadata")) {
				JSONObject metadata = tempObj.getJSONObject("metadata");
				extraParams = JSONObject.parseObject(metadata.getString("originSession"));
				extraInfo = metadata.getString("extraInfo");
			}
			// Without stored parameters, title and status from the session itself stand in.
			if (extraParams == null) {
				extraParams = new JSONObject();
				extraParams.put("title", tempObj.getString("title"));
				extraParams.put("status", tempObj.getJSONObject("status"));
			}
			extraParams.put("chatId", tempObj.getString("id"));
			extraParams.put("isNeedShare", false);
			JSONObject selectedGpt = extraParams.getJSONObject("selectedGpt");
			if (selectedGpt == null) {
				selectedGpt = new JSONObject();
			}
			// An empty agent ID is filled with the project's last used agent, so the restored chat
			// opens with an agent selected.
			if (StringUtils.isEmpty(selectedGpt.getString("agent_id"))) {
				selectedGpt.put("agent_id", ChatMessageUtil.getLastAgentId(project));
			}
			extraParams.put("selectedGpt", selectedGpt);
			extraParams.put("extraInfo", extraInfo);
			historyObj.put("extraParams", extraParams);
		} catch (Exception e) {
			log.error("getLatestSessionHistoryObj error : {}", e.getMessage(), e);
		}
		return historyObj;
	}

	/**
	 * Sends a done message for the session named in the event's properties, with root and parent
	 * IDs from the session links.
	 */
	public void sendDoneMessageWithJsonRes(ChatMessageManager chatMessageManager, String status, JSONObject jsonRes) {
		String sessionId = jsonRes.getJSONObject("properties").getString("sessionID");
		log.info("session idle: {}", sessionId);
		log.info("agent message queue info: {}", agentMessageQueue.toString());
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send idle message, message: {}", JSON.toJSONString(agentMessage));
	}

	/**
	 * Like sendDoneMessageWithJsonRes but takes the session from a part and also carries its
	 * message ID.
	 */
	public void sendDoneMessageWithChatId(ChatMessageManager chatMessageManager, String status, JSONObject part) {
		log.info("send done info");
		String sessionId = part.getString("sessionID");
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessageDoneVO.setMessageId(part.getString("messageID"));
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send done message, message: {}", JSON.toJSONString(agentMessage));
	}

	/**
	 * Same done message for a known session ID, sent through the project's own manager.
	 */
	public void sendDoneMessageWithSessionId(String status, String sessionId) {
		log.info("send done info");
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		ChatMessageManager.getInstance(project).sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send done message, message: {}", JSON.toJSONString(agentMessage));
	}

	/**
	 * Sends SERVER_KILLED with an empty session; the sendId falls back to a fresh UUID when none
	 * was acknowledged.
	 */
	public void sendServerKilled(ChatMessageManager chatMessageManager) {
		// 下发 server killed 事件
		AgentMessage agentMessage = new AgentMessage();
		agentMessage.setSendId(getOrCreateSendId());
		agentMessage.setType(AgentMessageType.SERVER_KILLED.getType());
		AgentMessagePayload agentMessagePayload = new AgentMessagePayload();
		agentMessagePayload.setSessionId("");
		agentMessage.setPayload(agentMessagePayload);
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
	}

	/**
	 * set chat message tmp chat id and chat id
	 *
	 * @param chatMessage chat message
	 * @param part        message part json object
	 */
	public static void setChatMessageWithChatId(ChatMessage chatMessage, JSONObject part) {
		// Sets answer and chat IDs from the part and adds the temporary chat ID when the session
		// has one.
		chatMessage.setAnswerId(part.getString("messageID"));
		chatMessage.setChatId(part.getString("sessionID"));
		if (temSessionIdMap.containsKey(part.getString("sessionID"))) {
			chatMessage.setTmpChatId(temSessionIdMap.get(part.getString("sessionID")));
		}
	}

	/**
	 * Adds tmpChatId only for sessions created through createSessionWithTempId.
	 */
	public static void setTmpChatId(JSONObject jsonObject, String sessionId) {
		if (temSessionIdMap.containsKey(sessionId)) {
			jsonObject.put("tmpChatId", temSessionIdMap.get(sessionId));
		}
	}

	public void updateSpecCustomInfo(JSONObject jsonObjectMessage) {
		// Merges the webview's extraInfo over the kernel's current one, so keys the webview omits
		// survive; if merging fails the raw value is sent. Afterwards the history list is
		// refreshed.
		AppExecutorUtil.getAppExecutorService().submit(() -> {
			try {
				String sessionId = jsonObjectMessage.getString("chatId");
				String value = jsonObjectMessage.getString("value");
				if (StringUtils.isEmpty(sessionId)) {
					log.info("sessionId is empty , message is :{}", jsonObjectMessage.toJSONString());
					return;
				}
				String mergedExtraInfoStr = value;
				// The merge overwrites matching top-level keys only; nested objects are replaced
				// whole.
				try {
					JSONObject mergedExtraInfo = getExtraInfoObj(sessionId);
					JSONObject frontendExtraInfo = JSONObject.parseObject(value);
					if (frontendExtraInfo != null) {
						mergedExtraInfo.putAll(frontendExtraInfo);
						mergedExtraInfoStr = mergedExtraInfo.toJSONString();
					}
				} catch (Exception mergeEx) {
					log.warn("merge extraInfo failed, fallback to raw value: {}", mergeEx.getMessage());
				}
				Map<String, String> header = new HashMap<>();
				header.put("Content-Type", "application/json");
				header.put("User-Agent", "insomnia/11.1.0");
				Map<String, String> body = new HashMap<>();
				body.put("extraInfo", mergedExtraInfoStr);
				String url = getKernelServerAddress() + String.format("/cag/session/%s", sessionId);
				OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),(responseBody, code, message) -> {
					if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
						log.info("send extraInfo to kernel success: code={}, message={}", code, message);
					} else {
						log.error("error when send extraInfo to kernel: code={}, message={}, responseBody={}",
								code, message, responseBody.string());
					}
				});
				ChatMessageManager.getInstance(project).sendChatHistoryListByAgent(new JSONObject());
			} catch (Exception e) {
				log.error("Update Spec CustomInfo Error : {}", e.getMessage(), e);
			}
		});
	}

	public void updateMessageExtraInfo(JSONObject jsonObjectMessage) {
		// PATCHes the given extraInfo onto one message, identified by sessionID and messageID from
		// the value object; a missing value object does nothing.
		AppExecutorUtil.getAppExecutorService().submit(() -> {
			try {
				JSONObject valueJson = jsonObjectMessage.getJSONObject("value");
				if (valueJson == null) {
					return;
				}
				Map<String, String> header = new HashMap<>();
				header.put("Content-Type", "application/json");
				header.put("User-Agent", "insomnia/11.1.0");
				Map<String, Object> body = valueJson.getJSONObject("extraInfo");
				String sessionID = valueJson.getString("sessionID");
				String messageID = valueJson.getString("messageID");
				String url = getKernelServerAddress() + String.format("/cag/session/%s/message/%s/extra-info", sessionID, messageID);
				OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),(responseBody, code, message) -> {
					if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
						log.info("updateMessageExtraInfo request to Server success: code={}, message={}", code, message);
					} else {
						log.error("error when updateMessageExtraInfo request to Server: code={}, message={}, responseBody={}",
								code, message, responseBody.string());
					}
				});
			} catch (Exception e) {
				log.error("Update Message ExtraInfo Error : {}", e.getMessage(), e);
			}
		});
	}

	public void lazyLoadSubagentMsgs(JSONObject jsonObjectMessage) {
		// Fetches up to 11 messages of the subagent session older than untilMessageCreatedTime and
		// sends them with the next cursor to the webview. A non-array body is sent as an empty
		// list.
		AppExecutorUtil.getAppExecutorService().submit(() -> {
			String subAgentSessionId = jsonObjectMessage.getString("subAgentSessionId");
			String sessionId = jsonObjectMessage.getString("sessionId");
			String untilMessageCreatedTime = jsonObjectMessage.getString("untilMessageCreatedTime");
			String subSessionDetail = "";
			String cursorObject = "";
			try {
				Response withResponse = OkHttpUtil.getWithResponse(
						getKernelServerAddress() + String.format("/cag/session/%s/message", subAgentSessionId)
								+ "?limit=" + 11 + "&before=" + untilMessageCreatedTime,
						new HashMap<>(), null);
				if ("Unauthorized".equals(withResponse)) {
					log.error("Authentication failed: {}", withResponse);
				}
				subSessionDetail = withResponse.body().string();
				cursorObject = withResponse.header("x-next-cursor");
			} catch (IOException e) {
				log.error("get subSessionDetail failed");
			}
			JSONArray subSessionInfo = new JSONArray();
			// File diffs in the fetched messages are also sent, attributed to the parent session.
			if (subSessionDetail.startsWith("[")) {
				subSessionInfo = JSON.parseArray(subSessionDetail);
				new ToolPartHandler().collectAndSendFileDiffFromResponse(subSessionDetail, this, sessionId);
			} else {
				log.info("sessionDetail: {}", JSONObject.toJSONString(subSessionDetail));
			}
			JSONObject valueObj = new JSONObject();
			valueObj.put("sessionId", sessionId);
			valueObj.put("subMsgs", subSessionInfo);
			valueObj.put("nextCursor", cursorObject);
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setType(ChatMessagePostType.RETURN_SUBAGENT_DETAILS.getType());
			chatMessage.setValue(JSONObject.toJSONString(valueObj));
			ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
		});
	}

	/**
	 * Follows parent links to the top: with links c → b and b → a, c gives a. A session without a
	 * parent is its own root.
	 */
	public String getRootMainSessionId(String sessionId) {
		String tempSessionId = sessionId;
		while (!StringUtils.isEmpty(sessionSubSessionMapping.getMainSessionId(tempSessionId))) {
			tempSessionId = sessionSubSessionMapping.getMainSessionId(tempSessionId);
		}
		return tempSessionId;
	}

	/**
	 * Direct parent only, or "" when there is none.
	 */
	public String getParentSessionId(String sessionId) {
		if (StringUtils.isEmpty(sessionSubSessionMapping.getMainSessionId(sessionId))) {
			return "";
		}
		return sessionSubSessionMapping.getMainSessionId(sessionId);
	}

	/**
	 * True once initEvent has recorded this base path, whatever value is stored there.
	 */
	public boolean isEnableOpenAgent() {
		if (!CodeElfPersistentState.getInstance().getProjectInitFlag().containsKey(project.getBasePath())) {
			return false;
		}
		return true;
	}

	/**
	 * Strings over 1000 characters are cut to their last 300; shorter ones are returned unchanged.
	 */
	public static String getWebViewLog(String logMsg) {
		if (logMsg.length() > 1000) {
			return logMsg.substring(logMsg.length() - 300);
		}
		return logMsg;
	}

	/**
	 * The generated UUID is not stored, so two calls before the first acknowledgement return
	 * different IDs.
	 */
	public String getOrCreateSendId() {
		if (StringUtils.isEmpty(sendId)) {
			return UUID.randomUUID().toString();
		} else {
			return sendId;
		}
	}

	/**
	 * DeliveryAck
	 *
	 * @param jsonObjectMessage webview传给代码文的数据
	 */
	public void deliveryAck(JSONObject jsonObjectMessage) {
		// Records the webview's sendId, reopens the gate, resets the watchdog clock and drains on
		// the application pool instead of the caller's thread.
		log.info("webview Delivery Ack");
		sendId = jsonObjectMessage.getString("sendId");
		isDeliveryAck = true;
		lastDeliveryAck = System.currentTimeMillis();
		// 收到ack消息后尝试发送
		AppExecutorUtil.getAppExecutorService().submit(this::sendAgentMessageQueue);
	}

    /**
     * Persist desensitize hint to the extraInfo of a user message on the server.
     *
     * @param sessionId Session ID
     * @param messageId User message ID
     * @param hint Desensitization hint text
     */
    public void persistDesensitizeHint(String sessionId, String messageId, String hint) {
        // Read-modify-write of a user message's extraInfo: fetches the message, requires matching
        // sessionID and role "user", copies existing extraInfo (object or JSON string), adds
        // desensitizeHint and PATCHes the object back.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // First, get the current message to find existing extraInfo
                String getMessageUrl = getKernelServerAddress() + String.format("/cag/session/%s/message/%s", sessionId, messageId);
                Map<String, String> getHeaders = OkHttpUtil.getHeaders(project);
                Response getResponse = OkHttpUtil.getWithResponse(getMessageUrl, getHeaders, null);
                
                String getResponseBody = getResponse.body().string();
                // Only exactly 200 proceeds; the body was read first, so it is consumed either
                // way.
                if (getResponse.code() != HttpStatusCode.SUCCESS.getCode()) {
                    log.error("persistDesensitizeHint get message failed, status code: {}", getResponse.code());
                    return;
                }
                
                JSONObject messageInfo = JSONObject.parseObject(getResponseBody);
                JSONObject info = messageInfo.getJSONObject("info");
                if (info == null || !sessionId.equals(info.getString("sessionID"))) {
                    return;
                }
                
                // Handle non-user messages
                if (!"user".equals(info.getString("role"))) {
                    return;
                }
                
                // Parse existing extraInfo
                JSONObject extraInfo = new JSONObject();
                Object originalExtraInfo = info.get("extraInfo");
                // A copy is made, so the parsed message object itself is not changed.
                if (originalExtraInfo instanceof JSONObject) {
                    extraInfo = new JSONObject((JSONObject) originalExtraInfo);
                } else if (originalExtraInfo instanceof String && StringUtils.isNotBlank((String) originalExtraInfo)) {
                    try {
                        extraInfo = JSON.parseObject((String) originalExtraInfo);
                    } catch (Exception e) {
                        log.error("persistDesensitizeHint parse originalExtraInfo failed: {}", e.getMessage());
                    }
                }
                
                // Add desensitizeHint to extraInfo
                extraInfo.put("desensitizeHint", hint);
                
                // Update the message via PATCH API
                String patchUrl = getKernelServerAddress() + String.format("/cag/session/%s/message/%s/extra-info", sessionId, messageId);
                Map<String, String> patchHeaders = new HashMap<>();
                patchHeaders.put("Content-Type", "application/json");
                patchHeaders.put("User-Agent", "insomnia/11.1.0");
                
                // Other existing extraInfo keys are sent back too, so they are kept on the server.
                OkHttpUtil.patchByFunc(patchUrl, patchHeaders, OkHttpUtil.getRequestBody(extraInfo), (body, code, msg) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("【AgentCore desensitize persisted】 session: {}, userMessageId: {}", sessionId, messageId);
                    } else {
                        log.error("【AgentCore desensitize persist failed】 session: {}, messageId: {}, code: {}, message: {}",
                                sessionId, messageId, code, msg);
                    }
                });
            } catch (Exception e) {
                log.error("【AgentCore desensitize persist failed】 session: {}, messageId: {}, error: {}", 
                        sessionId, messageId, e.getMessage(), e);
            }
        });
    }

    /**
     * If a widget answer was stopped nothing else happens; otherwise the agent session named in
     * message is aborted and then local streaming stops.
     */
    public void stopAnswerWithSessionId(boolean inline, String message) {
        if (ChatMessageService.getInstance().stopWidgetAnswer(project)) {
            return;
        }
        stopAgentAnswer(message);
        stopAnswerNext(inline, message);
    }

    /**
     * Reads chatId from the message, aborts it asynchronously and clears its pending tool-call
     * question; an empty message does nothing.
     */
    private void stopAgentAnswer(String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        try {
            JSONObject value =  JSON.parseObject(message);
            String sessionId = value.getString("chatId");
            abortSession(sessionId);
            clearToolCallAsk(sessionId);
        } catch (Exception e) {
            log.error("stopAgentAnswer  error", e);
        }
    }

    /**
     * Tells the webview to drop any pending tool-call question for the chat.
     */
    public void clearToolCallAsk(String chatId) {
        log.info("clearToolCallAsk by sessionId:{}",chatId);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setChatId(chatId);
        chatMessage.setTmpChatId(temSessionIdMap.get(chatId));

        ClearToolCallAskV0 clearToolCallAskV0 = new ClearToolCallAskV0();
        clearToolCallAskV0.setSessionId(chatId);

        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setSendId(getInstance(project).getOrCreateSendId());
        agentMessage.setPayload(clearToolCallAskV0);
        agentMessage.setType(AgentMessageType.CLEAR_TOOL_CALL_ASK.getType());

        ChatMessageManager.getInstance(project).sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage),false,false);
        
    }

    /**
     * Marks the answer done, cancels the in-flight HTTP call if any, stops dotting for the answer,
     * stops MCP tools for the project and stops the code agent answer.
     */
    public void stopAnswerNext(boolean inline) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.setDone(true);
        chatMessageManager.doneTheMessage();
        Call call = chatMessageManager.getCall();
        if (call != null) {
            call.cancel();
        }
        DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), inline);
        UseMcpTool.stopByProject(project);

        CodeAgentService.getInstance(project).stopAnswer();
    }
    /**
     * Same steps as the one-argument version, except dotting stops only when the message's agentId
     * is not a code agent; an unparsable message counts as agentId "".
     */
    private void stopAnswerNext(boolean inline, String message) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        chatMessageManager.setDone(true);
        chatMessageManager.doneTheMessage();
        Call call = chatMessageManager.getCall();
        if (call != null) {
            call.cancel();
        }

        // 获取 agentId
        String agentId = "";
        try {
            JSONObject msgObj = JSONObject.parseObject(message);
            agentId = msgObj.containsKey("agentId") ? msgObj.getString("agentId") : "";
        } catch (Exception e) {
            agentId = "";
            log.error("parse messageValue error");
        }

        // 如果不是 agent 会话，才执行普通问答的 dotting
        if (!AgentUtil.isCodeAgent(agentId)) {
                DottingService.getInstance(project).dottingStop(chatMessageManager.getAnswerId(), inline);
            }
        
        UseMcpTool.stopByProject(project);

        CodeAgentService.getInstance(project).stopAnswer();
    }
    /**
     * Call AI agent kernel with question and parameters
     */
    public void callAgentKernel(@NotNull String raw, String agentId, QuestionBodyData body, boolean inline, long index, ChatMessageManager chatMessageManager,
                                ChatInStreamParameters chatInStreamParameters, String agentBaseUrl,@NotNull Map<String, Object> taskParameters,String sessionId) {
        // Sends one user question to the kernel: marks output started, opens the delivery gate,
        // tags telemetry, builds headers and body, stores the body and stream parameters for later
        // events, then runs a slash command or posts prompt_async. Errors reach the webview
        // through the manager.
        getInstance(project).startOutput(sessionId);
        getInstance(project).setDeliveryAck(true);

        // The agent type is recorded on the session's telemetry before any request is made.
        if (AgentUtil.isCustomAgent(agentId)) {
            OtlpService.instance(sessionId).updateAgentType("agent-custom");
        } else {
            OtlpService.instance(sessionId).updateAgentType("agent-general");
        }


        log.info("sendAgentMessageQueue callAgentKernel: {}", true);
        OtlpContext userPromptContext = OtlpService.instance(sessionId).getUserPrompt();
        String promptId = userPromptContext.getTraceId();
        String spanId = userPromptContext.getSpanId();
        String functionType = OtlpService.instance(sessionId).getCurAgentFunction();
        // The question text is recorded only when privacy settings allow data collection;
        // otherwise an empty prompt is logged.
        boolean collectData = PrivacyService.isPrivacyCollectData();
        String prompt = collectData ? body.getQuestion() : "";

        String finalPrompt = prompt;

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            asyncUserPrompt(userPromptContext, finalPrompt, raw, functionType, promptId,sessionId);
        });

        // prompt_async returns once accepted; the answer itself arrives through the event stream.
        String url = getKernelServerAddress() + String.format("/session/%s/prompt_async?directory=%s", sessionId, project.getBasePath());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "insomnia/11.1.0");
        headers.put("x-snap-traceid", promptId);
        headers.put("x-ot-trace-id", promptId);
        headers.put("x-ot-span-id", spanId);
        headers.put("x-ot-function", functionType);
        headers.put("x-ot-client-type", "JetBrains");
        headers.put("x-ot-client-version", PluginInfoUtils.getIdeaVersion());
        //private model header
        
        try {
            // maas_type becomes a header only when it is a non-empty string; any other type
            // throws, is logged and is skipped.
            String maasType = (String) taskParameters.get("maas_type");
            if (maasType != null && !maasType.isEmpty()) {
                headers.put("maas_type", maasType);
            }
        } catch (Exception e) {
            log.error("maas_type error: {}", e.getMessage());
        }
        // The model name is URL-encoded as UTF-8 before being used as a header value.
        if (taskParameters.containsKey("modelName")) {
            headers.put("x-ot-model-name", URLEncoder.encode(taskParameters.get("modelName").toString(), StandardCharsets.UTF_8));
        }
        log.info("prompt_async x-ot-trace-id: {}, {}", promptId, spanId);

        // The body starts with the model only: modelId m1 gives
        // {"model":{"modelID":"m1","providerID":"inferhub-provider"}}.
        String bodyStr = String.format("{\"model\":{\"modelID\":\"%s\",\"providerID\":\"inferhub-provider\"}}", chatInStreamParameters.body.getModelId());
        JSONObject jsonBodyObject = JSONObject.parseObject(bodyStr);
        try {
            // For custom models a given providerID replaces the default; a missing isCustomModel
            // throws on unboxing, is logged, and the default provider stays.
            boolean isCustomModel = (Boolean) taskParameters.get("isCustomModel");
            if (isCustomModel) {
                JSONObject model = jsonBodyObject.getJSONObject("model");
                if (model != null) {
                    Object providerID = taskParameters.get("providerID");
                    if (providerID != null) {
                        model.put("providerID", providerID);
                    }
                }
            }
        } catch (Exception e) {
            log.error("isCustomModel error: {}", e.getMessage());
        }

        //参数处理
        ReferenceHandler referenceHandler = new ReferenceHandler();
        // Message parts come from the reference handler, and picture contexts are appended to them
        // below.
        JSONArray parts = referenceHandler.handleReference(body.getMessages(), taskParameters);
        // Parsing the contexts through a JSON round trip turns whatever type they hold into a
        // JSONArray.
        JSONArray referencedArray = JSON.parseArray(JSON.toJSONString(body.getTaskParameters().get("contexts"))) ;
        if (referencedArray != null && !referencedArray.isEmpty()) {
            // 图片消息
            for (int i = 0; i < referencedArray.size(); i++) {
                JSONObject param = new JSONObject();
                JSONObject referencedObj = referencedArray.getJSONObject(i);
                // Each picture context becomes a file part with the image content as URL, a MIME
                // type from its extension and a source pointing at its absolute path.
                if ("picture".equals(referencedObj.getString("type"))) {
                    param.put("type", "file");
                    String name = referencedObj.getString("name");
                    // The MIME subtype is taken from the text after the last dot. For example
                    // "a.b.png" gives "image/png", and a name without a dot gives the whole name.
                    String prefix = name.substring(name.lastIndexOf(".") + 1);
                    param.put("mime", "image/" + prefix);
                    param.put("url", referencedObj.getString("content"));
                    param.put("filename", referencedObj.getString("name"));
                    JSONObject innerTextObj = new JSONObject();
                    innerTextObj.put("type", "file");
                    innerTextObj.put("path", referencedObj.getString("absolutePath"));
                    JSONObject textObj = new JSONObject();
                    textObj.put("value", "");
                    textObj.put("start", 0);
                    textObj.put("end", 0);
                    innerTextObj.put("text", textObj);
                    param.put("source", innerTextObj);
                    parts.add(param);
                    log.info(" Image messaging done ");
                }
            }
        }

        //变量称赋值
        jsonBodyObject.put("variant",Objects.toString(taskParameters.getOrDefault("variant", ""),""));
        // parts and rules are added after variant; rules merges expert rules from taskParameters
        // and expert-rule contexts.
        jsonBodyObject.put("parts", parts);
        jsonBodyObject.put("rules", getAllRules(taskParameters));
        // Agent precedence: "build" by default, then the mapped value for agents in OMO_AGENT_MAP,
        // and a custom agent's agentName wins last.
        jsonBodyObject.put("agent", "build");
        if (AgentUtil.OMO_AGENT_MAP.containsKey(agentId)) {
            jsonBodyObject.put("agent", AgentUtil.OMO_AGENT_MAP.get(agentId));
        }
        if (AgentUtil.isCustomAgent(agentId) && taskParameters.containsKey("agentName")) {
            jsonBodyObject.put("agent", taskParameters.get("agentName"));
        }

        //生成应答过程中保存必要的变量
        getInstance(project).setBody(body);
        // Stored before the request goes out, so events arriving for this session already find the
        // body and parameters.
        getInstance(project).getChatInStreamParameters().put(sessionId, chatInStreamParameters);


        // Defaults to a network error with the stream's trace ID; later branches change the code
        // or message before reporting.
        ErrorInfoModel errorInfoModel = new ErrorInfoModel();
        errorInfoModel.setTraceId(chatInStreamParameters.traceId);
        errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());


        JSONArray referencedObj = JSON.parseArray(JSON.toJSONString(body.getTaskParameters().get("contexts")));
        // The timer starts before either request path, so the webview times command runs too.
        notifyStartPromptTimer(chatMessageManager, sessionId);

        // A first context of type "command" switches to the command endpoint; the question itself
        // then becomes the command's arguments.
        if (referencedObj != null && !referencedObj.isEmpty() && Objects.equals(referencedObj.getJSONObject(0).getString("type"), "command")) {
            // 执行 command 逻辑
            try {
                    String commandEndpoint = String.format("/session/%s/command?directory=%s", sessionId, project.getBasePath());
                    String commandUri = getKernelServerAddress() + commandEndpoint;
                    
                    JSONObject requestBody = new JSONObject();
                    // The first raw item's value.input becomes the arguments; an empty raw array
                    // sends "".
                    JSONArray jsonArray = JSONArray.parseArray(raw);
                    if (!jsonArray.isEmpty()) {
                        requestBody.put("arguments", JSONArray.parseArray(raw).getJSONObject(0).getJSONObject("value").getString("input"));
                    } else {
                        requestBody.put("arguments", "");
                    }
                    // Model is sent as provider/model, e.g. "inferhub-provider/m1" when no
                    // providerID is given.
                    requestBody.put("model", (taskParameters.containsKey("providerID") ? (String) taskParameters.get("providerID") : "inferhub-provider") + "/" + chatInStreamParameters.body.getModelId());
                    requestBody.put("command", referencedObj.getJSONObject(0).getString("name"));
                    requestBody.put("variant",Objects.toString(taskParameters.getOrDefault("variant", ""),""));
                    // The model object is removed first, so putAll keeps the provider/model string
                    // above while copying variant, parts, rules and agent.
                    jsonBodyObject.remove("model");
                    requestBody.putAll(jsonBodyObject);
                    
                    if (AgentUtil.OMO_AGENT_MAP.containsKey(agentId)) {
                        requestBody.put("agent", AgentUtil.OMO_AGENT_MAP.get(agentId));
                    }
                    Map<String, String> commandHeaders = new HashMap<>();
                    try {
                        String maasType = (String) taskParameters.get("maas_type");
                        if (maasType != null && !maasType.isEmpty()) {
                            commandHeaders.put("maas_type", maasType);
                        }
                    } catch (Exception e) {
                        log.error("maas_type error: {}", e.getMessage());
                    }
                    // Command responses are only logged; the answer again comes through the event
                    // stream.
                    OkHttpUtil.postByFuncWithReturn(commandUri, commandHeaders, OkHttpUtil.getRequestBody(requestBody),
                            (body1, status, msg) -> {
                                if (HttpStatusCode.ACCESS_DENIED.getCode() == status) {
                                    log.error("Authentication failed: {}", body1);
                                } else {
                                    log.info("callAgentKernel response code: {}, msg: {}", status, msg);
                                }
                            });
            } catch (Exception e) {
                errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                log.error("exec command failed, reason:", e);
            }

        } else {
            // The start time is recorded only when the session has no entry yet, so earlier start
            // times are kept.
            if (Objects.isNull(getMessageTimeDetailsMap().get(sessionId))){
                MessageTimeDetails messageTimeDetails = new MessageTimeDetails();
                messageTimeDetails.setStartTime(System.currentTimeMillis());
                getMessageTimeDetailsMap().put(sessionId,messageTimeDetails);
            }
            try {
                OkHttpUtil.postByFuncWithReturn(url, headers, OkHttpUtil.getRequestBody(jsonBodyObject),
                        (okhttpBody, status, msg) -> {
                            // On a 2xx reply the chat history list is refreshed, so the new or
                            // updated session appears there.
                            if (status >= HttpStatusCode.SUCCESS.getCode() && status < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                chatMessageManager.sendChatHistoryListByAgent(new JSONObject());
                                log.info("request prompt_async success");
                            } else {
                                // The body is read once here and reused for logging and for the
                                // server error message below.
                                String responseMessage = okhttpBody.string();
                                log.error("Response from {}: code = {}, body = {}", url, status,
                                        JSONObject.toJSONString(JSONObject.parseObject(responseMessage), true));

                                if (status == HttpStatusCode.ACCESS_DENIED.getCode()) {
                                    // Authentication failure
                                    chatMessageManager.showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"), "plan-execute");

                                } else if (status == HttpStatusCode.LIMITED_REQUEST.getCode()) {
                                    // Rate limiting
                                    chatMessageManager.notificationErrorMessage(TsBotServiceUtil.getNewTraceId(),
                                            ChatI18nBundle.message("request.limit"), raw, false, "plan-execute");

                                } else if (status == HttpStatusCode.REQUEST_CANCEL.getCode() || status == HttpStatusCode.INTERNAL_SERVER_ERROR.getCode()) {
                                    // Server error - try to parse actual error message from response
                                    QuestionBodyData questionBodyData = new QuestionBodyData();
                                    questionBodyData.setTask("plan-execute");
                                    questionBodyData.setAgentId(chatMessageManager.getMyAgentId());
                                    errorInfoModel.setTraceId(TsBotServiceUtil.getNewTraceId());
                                    // Try to extract error message from server response
                                    String serverErrorMsg = parseServerErrorMessage(responseMessage);
                                    // A message parsed from the reply is preferred; otherwise the
                                    // generic connect-failure text is shown.
                                    errorInfoModel.setErrorMsg(StringUtils.isNotEmpty(serverErrorMsg) ? serverErrorMsg : ChatI18nBundle.message("chat.server.connect.fail"));
                                    chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, questionBodyData);

                                } else {
                                    // Other network or unknown error
                                    errorInfoModel.setTraceId(TsBotServiceUtil.getNewTraceId());
                                    errorInfoModel.setErrorMsg("Connection failed. If the issue persists, please check your network connection or VPN settings.");
                                    chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                                }
                            }
                        });
            } catch (Exception e) {
                // Direct request error
                errorInfoModel.setErrorCode(WebviewResponseErrorCode.DEFAULT.getType());
                errorInfoModel.setErrorMsg(ChatI18nBundle.message("request.fail"));
                chatMessageManager.notificationErrorMessage(errorInfoModel, raw, false, body);
                log.error("generateAnswer exception. ", e);
                // 上报用户提问异常结束事件
                AttributesBuilder detailSb = Attributes.builder().put("approval_type", "broken");
                detailSb.put("service.function", OtlpService.instance(project).getCurAgentFunction());
                OtlpService.instance(sessionId).userPromptFinish("user_prompt_finish", detailSb);

            }

            // Sent after every prompt attempt, successful or not, but never on the command path.
            JSONObject clearFreeTextObj = new JSONObject();
            clearFreeTextObj.put("type", "clearAddFreeTextPending");
            clearFreeTextObj.put("sessionId", sessionId);
            clearFreeTextObj.put("selfSessionId", sessionId);
            ChatMessageManager.getInstance(project).sendChatMessage(JSONObject.toJSONString(clearFreeTextObj), false, false);
        }
    }

    private void asyncUserPrompt(OtlpContext userPromptContext, String finalPrompt, String raw, String functionType, String promptId,String sessionId) {
        // The prompt is masked before recording; prompt_length counts the raw payload string, not
        // the question text.
        AttributesBuilder detailSb = Attributes.builder()
                .put("prompt", AgentUtil.maskSensitiveInfo(finalPrompt))
                .put("prompt_length", raw.length())
                .put("auth_type", "oauth")
                .put("service.function", functionType)
                .put("prompt_id", promptId)
                .put("ide_type", "jetbrains");
        userPromptContext.attributes(detailSb);
        // log user prompt
        OtlpService.instance(sessionId).userPrompt("user_prompt", userPromptContext);
    }

    /**
     * Parse error message from server response
     * Server response format: {"data":{"issues":[{"message":"..."}]}} or {"error":"..."}
     */
    private String parseServerErrorMessage(String responseBody) {
        // Tries, in order, data.issues[0].message, then error, then detail.message; returns null
        // when none is present or the body is not JSON.
        try {
            JSONObject jsonObject = JSONObject.parseObject(responseBody);

            // Priority 1: Try to get issues[0].message
            JSONObject data = jsonObject.getJSONObject("data");
            if (data != null) {
                JSONArray issues = data.getJSONArray("issues");
                if (issues != null && !issues.isEmpty()) {
                    JSONObject firstIssue = issues.getJSONObject(0);
                    String message = firstIssue.getString("message");
                    if (StringUtils.isNotEmpty(message)) {
                        return message;
                    }
                }
            }

            // Priority 2: Try to get error field
            String error = jsonObject.getString("error");
            if (StringUtils.isNotEmpty(error)) {
                return error;
            }

            // Priority 3: Try to get detail.message (some formats)
            JSONObject detail = jsonObject.getJSONObject("detail");
            if (detail != null) {
                String detailMessage = detail.getString("message");
                if (StringUtils.isNotEmpty(detailMessage)) {
                    return detailMessage;
                }
            }

            return null;
        } catch (Exception e) {
            log.warn("Failed to parse server error message: {}", responseBody);
            return null;
        }
    }



    /**
     * Inserts after the first match only: "a=b=c" with target "=" and addition "x" gives "a=xb=c";
     * a missing target returns the original unchanged.
     */
    public String insertAfterFirstOccurrence(String original, String target, String toAdd) {
        int index = original.indexOf(target);
        if (index != -1) {
            StringBuilder sb = new StringBuilder(original);
            sb.insert(index + target.length(), toAdd);
            return sb.toString();
        }
        return original;
    }

    /**
     * Builds the rules list from expert_rules, each getting its name as id, plus every context of
     * type "expert rules".
     */
    private Object getAllRules(@NotNull Map<String, Object> taskParameters){
        JSONArray expertRules = new JSONArray();
        if (taskParameters.get("expert_rules") != null){
            JSONArray srcExpertRules = (JSONArray) taskParameters.get("expert_rules");
            for (int i = 0; i < srcExpertRules.size(); i++) {
                ExpertRules item = (ExpertRules) srcExpertRules.get(i);
                item.setId(item.getName());
            }
            expertRules.addAll(srcExpertRules);
        }
        // Every context receives id = name here, including non-rule ones, so this changes
        // taskParameters' contexts in place.
        if (taskParameters.get("contexts") != null){
            JSONArray contexts = (JSONArray) taskParameters.get("contexts");
            for (Object context : contexts){
                JSONObject jsonObContext = (JSONObject) context;
                jsonObContext.put("id",jsonObContext.getString("name"));
                if ("expert rules".equals(jsonObContext.getString("type"))){
                    expertRules.add(context);
                }
            }
        }
        return expertRules;
    }

    private String getInputString(String text) {
        String inputString = "";
        try {
            JSONArray jsonArray = JSONArray.parseArray(text);
            if (jsonArray.isEmpty()) {
                return inputString;
            }
            JSONObject firstObj = (JSONObject) jsonArray.stream().filter(obj -> {
                JSONObject jsonObj = (JSONObject) obj;
                if ("text".equalsIgnoreCase(jsonObj.getString("type"))) {
                    if (jsonObj.getJSONObject("value") != null) {
                        JSONObject value = jsonObj.getJSONObject("value");
                        if (StringUtils.isNotBlank(value.getString("input"))) {
                            return true;
                        }
                    }
                }
                return false;
            }).findFirst().orElse(new JSONObject());
            JSONObject valueObj = firstObj.getJSONObject("value");
            String inputValue = valueObj.getString("input");
            return "   " + inputValue;
        } catch (Exception e) {
            return inputString;
        }
    }

    /**
     * Reports the used rule IDs to the rule count service with the login token; rules without an
     * ID are left out, and an empty or null list sends nothing.
     */
    public void countRules(Object rules) {
        try {
            JSONArray expertRules = (JSONArray) rules;
            if (expertRules == null || expertRules.isEmpty()) {
                return;
            }
            JSONArray ids = new JSONArray();
            for (Object obj : expertRules) {
                ExpertRules rule = (ExpertRules) obj;
                String id = rule.getId();
                if (id != null) {
                    ids.add(id);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "use");
            jsonObject.put("rule_id_list", ids);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-auth-token", LoginService.getInstance().getToken());
            String url = TsBotServiceUtil.getUserRuleCountUrl();
            OkHttpUtil.postByFuncWithReturn(url, header, OkHttpUtil.getRequestBody(jsonObject), (responseBody, code, message) -> {
                if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                    log.info("rules statistics success: code={}, message={}, responseBody={}", code, message, responseBody.string());
                } else {
                    log.error("rules statistics failed: code={}, message={}, responseBody={}", code, message, responseBody.string());
                }
            });
        } catch (IOException e) {
            log.error("send rules statistics failed", e);
        }
    }

    /**
     * Builds a config with region, languages and user. Internal builds send the token; others send
     * credentials and user info, plus proxy settings only when they changed since the last push.
     */
    public void refreshTokenAndLanguage(String token) {
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setStationType(LoginService.getInstance().isInternational() ? "international" : "china");
        configInfo.setLlmLanguage(I18nUtil.getKernelLlmLanguage());
        configInfo.setLanguage(I18nUtil.getKernelLanguage());
        configInfo.setCurrentUser(LoginService.getInstance().getUserName());
        if (VersionUtil.isInternal()) {
            configInfo.setUserToken(token);
        } else {
            UserCredential credential = LoginService.getInstance().getCredential();
            configInfo.setUserInfo(new ConfigInfo.UserInfo(credential.getAk(), credential.getSk(),
                    credential.getSecurityToken(), credential.getDomainId(), LoginService.getInstance().getUserId()));
            configInfo.setEnv("hc");
            configInfo.setUserName(LoginService.getInstance().getUserName());
            String httpProxy = ProxyHelper.getPluginHttpProxyUrl();
            String httpProxyNoProxyFor = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();
            // Both caches are updated together, so the next call sends proxy fields only after
            // another change.
            if (!StringUtils.equals(httpProxy, httpProxyCache) || !StringUtils.equals(httpProxyNoProxyFor, httpProxyNoProxyForCache)) {
                httpProxyCache = httpProxy;
                httpProxyNoProxyForCache = httpProxyNoProxyFor;
                configInfo.setProxy(httpProxy);
                configInfo.setNoProxy(httpProxyNoProxyFor);
            }
        }
        refreshKernelConfig(null, configInfo);
    }

    /**
     * Pushes the config with up to five attempts, then always re-sends the provider config for
     * CodeAgent.
     */
    public void refreshKernelConfig(Map<String, String> requestHeader, ConfigInfo configInfo) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        if (MapUtils.isNotEmpty(requestHeader)) {
            header.putAll(requestHeader);
        }
        retryConfig(header, configInfo);
        updateGlobalConfig("CodeAgent");
    }

    /**
     * Pushes the agent's multimodal model names; an empty or null list sends nothing.
     */
    public void setMultimodalModels(String agentId) {
        List<String> models = PromptGPTsUtil.getMultimodalModelNames(agentId);
        log.info("setMultimodalModels models: {}", models);
        if (models == null || models.isEmpty()) {
            return;
        }
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setMultimodalModels(models);
        refreshKernelConfig(null, configInfo);
    }

    /**
     * Fills the service URLs and log level, then PATCHes the config until a 2xx arrives or five
     * attempts pass, with no pause between attempts.
     */
    private void retryConfig(Map<String, String> header, ConfigInfo configInfo) {
        int maxRetry = 0;
        configInfo.setCodebaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        configInfo.setCodehubApiUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        configInfo.setAgentCenterApiUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        configInfo.setInferhubBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        configInfo.setKnowledgeBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        configInfo.setMemoryServiceBaseUrl(CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        configInfo.setLogLevel(CodeElfPersistentState.getInstance().logLevel.toUpperCase(Locale.ROOT));
        // res is read right after patchByFunc returns, so a success recorded by the callback ends
        // the loop.
        while (maxRetry < 5) {
            AtomicBoolean res = new AtomicBoolean(false);
            try {
                OkHttpUtil.patchByFunc(getKernelServerAddress() + "/v1/config", header, OkHttpUtil.getRequestBody(configInfo),
                        (responseBody, code, message) -> {
                            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                log.info("send config to kernel success: code={}, message={}", code, message);
                                res.set(true);
                            } else {
                                log.error("error when send config to kernel: code={}, message={}, responseBody={}",
                                        code, message, responseBody.string());
                            }
                        });
            } catch (Exception e) {
                log.error("send logLevel error by httpByFuncWithReturn: ", e);
            }
            maxRetry++;
            if (res.get()) {
                break;
            }
        }
    }

    // ========== API Calling Methods ==========

    public JSONObject createAgent(JSONObject requestBody) {
        // Agent management calls share getCommonHeader; each returns the parsed reply, or an empty
        // object on error.
        try {
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent", getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("createAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("createAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject listAgents(JSONObject params) {
        // Builds the query from present keys only, each followed by "&"; no parameters leave the
        // URL ending in "?".
        String baseUrl = getKernelServerAddress() + "/cag/agent" + "?";
        StringBuilder builder = new StringBuilder(baseUrl);
        if (params != null) {
            if (params.containsKey("status")) {
                builder.append("status=").append(params.get("status")).append("&");
            }
            if (params.containsKey("mode")) {
                // A JSON array string repeats the key: ["a","b"] gives "mode=a&mode=b&". The same
                // applies to scope.
                if (params.get("mode").toString().startsWith("[")) {
                    JSONArray modes = JSON.parseArray(params.get("mode").toString());
                    modes.stream().forEach(mode -> builder.append("mode=").append(mode).append("&"));
                } else {
                    builder.append("mode=").append(params.get("mode")).append("&");
                }
            }
            if (params.containsKey("scope")) {
                if (params.get("scope").toString().startsWith("[")) {
                    JSONArray modes = JSON.parseArray(params.get("scope").toString());
                    modes.stream().forEach(mode -> builder.append("scope=").append(mode).append("&"));
                } else {
                    builder.append("scope=").append(params.get("scope")).append("&");
                }
            }
            if (params.containsKey("source_type")) {
                builder.append("source_type=").append(params.get("source_type")).append("&");
            }
            if (params.containsKey("search")) {
                builder.append("search=").append(params.get("search")).append("&");
            }
            if (params.containsKey("disable")) {
                builder.append("disable=").append(params.get("disable")).append("&");
            }
            if (params.containsKey("limit")) {
                builder.append("limit=").append(params.get("limit")).append("&");
            }
            if (params.containsKey("offset")) {
                builder.append("offset=").append(params.get("offset")).append("&");
            }
        }
        String url = builder.toString();
        // The trailing "&" left by the last parameter is trimmed.
        if (builder.toString().endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }

        try {
            String result = OkHttpUtil.get(url, getCommonHeader(), null);
            log.info("listAgents result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("listAgents error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getAgentDetail(String name, String scope) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.get(getKernelServerAddress() + "/cag/agent/single" + requestParam, getCommonHeader(), null);
            log.info("getAgentDetail result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("getAgentDetail error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject updateAgent(String name, String scope, JSONObject requestBody) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.patch(getKernelServerAddress() + "/cag/agent" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("updateAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("updateAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject deleteAgent(String name, String scope) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            String result = OkHttpUtil.delete(getKernelServerAddress() + "/cag/agent" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(new Object()));
            log.info("deleteAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("deleteAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject toggleAgent(String name, String scope, boolean enabled) {
        try {
            String requestParam = String.format("?name=%s&scope=%s", name, scope);
            JSONObject requestBody = new JSONObject();
            // The boolean argument is sent as given under the disable key.
            requestBody.put("disable", enabled);
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent/toggle" + requestParam, getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("toggleAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("toggleAgent error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getBuiltInTools() {
        try {
            log.info("getBuiltInTools start!");
            long currented = System.currentTimeMillis();
            String result = OkHttpUtil.get(getKernelServerAddress() + "/v1/builtin-tools", getCommonHeader(), null);
            log.info("getBuiltInTools cost: {}, result: {}", System.currentTimeMillis() - currented, result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("getBuiltInTools error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject getMCPTools() {
        try {
            String result = OkHttpUtil.get(getKernelServerAddress() + "/cag/mcp", getCommonHeader(), null);
            log.info("getMCPTools result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("getMCPTools error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject syncRefreshCloudSkill(JSONObject requestBody) {
        try {
            String result = OkHttpUtil.patch(getKernelServerAddress() + "/v1/skills/sync", getCommonHeader(), OkHttpUtil.getRequestBody(requestBody));
            log.info("syncRefreshCloudSkill result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("syncRefreshCloudSkill error : ", e);
        }
        return new JSONObject();
    }

    public JSONObject syncRefreshCloudAgent() {
        try {
            String result = OkHttpUtil.post(getKernelServerAddress() + "/cag/agent/fresh", getCommonHeader(), OkHttpUtil.getRequestBody(new JSONObject()));
            log.info("syncRefreshCloudAgent result: {}", result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            log.error("syncRefreshCloudAgent error : ", e);
        }
        return new JSONObject();
    }

    /**
     * Only the encoded project directory header; callers add nothing else.
     */
    private Map<String, String> getCommonHeader() {
        Map<String, String> header = new HashMap<>();
        String path = OkHttpUtil.getEncodeProjectPath(project);
        header.put("x-opencode-directory", path);
        return header;
    }

    /**
     * Returns the raw total count reply for root sessions of this project, "untrusted_project"
     * when untrusted, or null on error.
     */
    public String getSessionTotal(JSONObject jsonObjectMessage) {
        if (!TrustedProjects.isTrusted(project)) {
            return "untrusted_project";
        }
        try {
            String dateFrom = jsonObjectMessage.getString("date_from");
            String dateTo = jsonObjectMessage.getString("date_to");
            String sourceType = jsonObjectMessage.getString("sourceType");
            String url = getKernelServerAddress() + "/cag/session/total" + "?directory=" + project.getBasePath() + "&roots=true";
            if (StringUtils.isNotEmpty(dateFrom)) {
                url += "&date_from=" + dateFrom;
            }
            if (StringUtils.isNotEmpty(dateTo)) {
                url += "&date_to=" + dateTo;
            }
            if (StringUtils.isNotEmpty(sourceType)) {
                url += "&type=" + sourceType;
            }
            return OkHttpUtil.get(url, new HashMap<>(), null);
        } catch (Exception e) {
            log.error("getSessionTotal error : {}", e.getMessage(), e);
            return null;
        }
    }

    public void getSessionQuestionInfo(JSONObject jsonObjectMessage) {
        // Fetches one page of the chat's user-only messages, paging backward with beforeCursor,
        // and sends them with the next cursor.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String sessionId = jsonObjectMessage.getString("chatId");
                JSONObject pageInfo = jsonObjectMessage.getJSONObject("pageInfo");
                pageInfo = pageInfo == null ? new JSONObject() : pageInfo;
                Integer limitInt = pageInfo.getInteger("limit");
                String beforeCursor = pageInfo.getString("beforeCursor");

                // The string always starts with "&userOnly=true", so the "?" swap below always
                // applies: limit 10 gives "?userOnly=true&limit=10".
                String urlParm = "&userOnly=true";
                if (limitInt != null) {
                    urlParm = urlParm + "&limit=" + limitInt;
                }
                if (StringUtils.isNotBlank(beforeCursor)) {
                    urlParm = urlParm + "&before=" + beforeCursor;
                }
                if (StringUtils.isNotBlank(urlParm)) {
                    urlParm = "?" + urlParm.substring(1);
                }
                // A non-array body is sent as an empty list.
                Response response = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId) + urlParm, new HashMap<>(), null);
                String subSessionDetail = response.body().string();
                JSONArray subSessionInfo = new JSONArray();
                if (subSessionDetail.startsWith("[")) {
                    subSessionInfo = JSON.parseArray(subSessionDetail);
                } else {
                    log.info("sessionDetail: {}", JSONObject.toJSONString(subSessionDetail));
                }
                String nextCursor = response.header("x-next-cursor");
                JSONObject valueObj = new JSONObject();
                valueObj.put("messages", subSessionInfo);
                if (StringUtils.isNotBlank(nextCursor)) {
                    valueObj.put("beforeCursor", nextCursor);
                }
                valueObj.put("sessionId", sessionId);
                valueObj.put("isInitial", pageInfo.getBoolean("isInitial"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", ChatMessagePostType.RETURN_SESSION_QUESTION_INFO.getType());
                jsonObject.put("value", valueObj);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
            } catch (Exception e) {
                log.error("getSessionQuestionInfo error : ", e);
            }
        });
    }

    /**
     * Returns all user-only messages of the session as raw text, or "" on authentication failure
     * or error.
     */
    public String getAllUserQuestions(String sessionId) {
        try {
            log.info("getAllUserQuestions start! sessionId: {}", sessionId);
            Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId) + "?userOnly=true", new HashMap<>(), null);
            log.info("getAllUserQuestions end! sessionId: {} respCode: {}", sessionId, withResponse.code());
            String response = withResponse.body().string();

            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return "";
            }
            return response;
        } catch (Exception e) {
            log.error("getAllUserQuestions error : {}", e.getMessage(), e);
            return "";
        }
    }

    /**
     * Returns every message of the session as raw text, or "" on authentication failure or error.
     */
    public String getAllSessionContent(String sessionId) {
        try {
            log.info("getAllSessionContent start! sessionId: {}", sessionId);
            Response withResponse = OkHttpUtil.getWithResponse(getKernelServerAddress() + String.format("/cag/session/%s/message", sessionId), new HashMap<>(), null);
            log.info("getAllSessionContent end! sessionId: {} respCode: {}", sessionId, withResponse.code());
            String response = withResponse.body().string();

            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
                return "";
            }
            return response;
        } catch (Exception e) {
            log.error("getAllSessionContent error : {}", e.getMessage(), e);
            return "";
        }
    }

    // ========== Local Index Methods ==========

    /**
     * Check codebase status
     */
    private void checkCodebaseStatus() {
        // Runs initLocalIndex on the application pool so the event-stream initialisation is not
        // held up.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            initLocalIndex();
        });
    }

    /**
     * Start index progress timer
     */
    public synchronized void startIndexProgressTimer() {
        // Synchronized and idempotent: a live executor means a timer already runs, so no second
        // one starts.
        if (indexProgressExecutor != null && !indexProgressExecutor.isShutdown()) {
            return;
        }
        indexProgressTimerFast = true;
        currentIntervalMs = FAST_INTERVAL_MS;
        indexProgressExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "IndexProgress-Executor");
            t.setDaemon(true);
            return t;
        });
        // The first poll comes after one full fast interval, five seconds.
        indexProgressExecutor.scheduleAtFixedRate(this::handleIndexProgress, FAST_INTERVAL_MS, FAST_INTERVAL_MS, TimeUnit.MILLISECONDS);
        log.info("index progress timer started with fast interval");
    }

    /**
     * Stop index progress timer
     */
    public void stopIndexProgressTimer() {
        // Cancels polling at once; a later start builds a fresh executor.
        if (indexProgressExecutor != null) {
            indexProgressExecutor.shutdownNow();
            indexProgressExecutor = null;
        }
    }

    /**
     * Handle index progress
     */
    private void handleIndexProgress() {
        // running, increasement and init keep the fast 5 s period; any other value slows polling
        // to 60 s. increasement also triggers an incremental index on every poll.
        try {
            String progress = returnIndexProgress(false);
            log.info("[index_progress] current status: {}", progress);
            long targetInterval;
            if ("running".equals(progress)) {
                targetInterval = FAST_INTERVAL_MS;
            } else if ("increasement".equals(progress)) {
                // Trigger incremental index
                CodeBaseKernelUtil.triggerManualIncreseIndex("codegraph", project.getBasePath());
                targetInterval = FAST_INTERVAL_MS;
            } else if ("init".equals(progress)) {
                targetInterval = FAST_INTERVAL_MS;
            } else {
                targetInterval = SLOW_INTERVAL_MS;
            }
            // The timer is rebuilt only on a change of period, so steady states do not reschedule.
            if (targetInterval != currentIntervalMs) {
                currentIntervalMs = targetInterval;
                indexProgressTimerFast = targetInterval == FAST_INTERVAL_MS;
                restartTimerWithInterval(targetInterval);
            }
        } catch (Exception e) {
            log.error("[index_progress] handle index progress error: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs on the old executor's thread: the new executor is built and scheduled first, then the
     * old one is shut down gently, so the current run finishes normally.
     */
    private void restartTimerWithInterval(long intervalMs) { // 创建新的调度器
        ScheduledExecutorService oldExecutor = indexProgressExecutor;
        indexProgressExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "IndexProgress-Executor");
            t.setDaemon(true);
            return t;
        });

        // The first poll on the new schedule comes after one full new interval, e.g. 60 s after
        // slowing down.
        indexProgressExecutor.scheduleAtFixedRate(this::handleIndexProgress, intervalMs, intervalMs,
                TimeUnit.MILLISECONDS);

        if (oldExecutor != null) {
            // 关闭旧调度器
            oldExecutor.shutdown();
        }
        log.info("index progress timer restarted with interval: {}ms", intervalMs);
    }

    /**
     * Returns show, open and manual flags for the webview. Hidden on macOS or without tool
     * permission. With an open code graph it reports progress, starts a first index when not
     * manual and progress is init, and starts the timer; otherwise it stops it.
     */
    public JSONObject initLocalIndex() {
        // 如果开关打开，则执行索引相关逻辑
        try {
            JSONObject jsonObject = new JSONObject();
            String osName = System.getProperty("os.name", "").toLowerCase();
            boolean isMac = osName.contains("mac");
            // show is false either way when returning early, so open and manual are omitted.
            jsonObject.put("show", CodeBaseKernelUtil.codebaseLocalToolPermission && !isMac);
            if (!CodeBaseKernelUtil.codebaseLocalToolPermission || isMac) {
                return jsonObject;
            }
            boolean codeGraphStatus = CodeBaseKernelUtil.getCodeGraphStatus();
            jsonObject.put("open", codeGraphStatus);
            boolean manual = CodeBaseKernelUtil.getManualIndex(project);
            jsonObject.put("manual", manual);
            // Index work runs on the application pool so the flags return without waiting.
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                if (codeGraphStatus) {
                    String progress = returnIndexProgress(true);
                    if (!manual && "init".equalsIgnoreCase(progress)) {
                        CodeBaseKernelUtil.triggerManualIndex("codegraph", project.getBasePath());
                    }
                    startIndexProgressTimer();
                } else {
                    stopIndexProgressTimer();
                }
            });
            return jsonObject;
        } catch (Exception e) {
            log.error("[codebase_kernel] get initLocalIndex failed:{}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Forwards the experience config and reports success unless the status is not 200 or the
     * reply's status field is ERROR, compared without case.
     */
    public void setExperienceConfig(String messageValue) {
        JSONObject body = JSONObject.parseObject(messageValue);
        // 转发到后端
        try {
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> resp = OkHttpUtil.postWithCode(getKernelServerAddress() + "/cag/experience/config",
                headers, OkHttpUtil.getRequestBody(body));
            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("setExperienceConfig code: {} resp: {}", code, respStr);

            // A non-200 status is reported as failure with an empty data object.
            if (code == HttpStatusCode.SUCCESS.getCode()) {
                JSONObject respObj = JSONObject.parseObject(respStr);
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    sendMessage(ChatMessagePostType.RETURN_SET_EXPERIENCE_CONFIG.getType(),
                        OperateStatusEnum.ERROR.name(), I18nBundle.message("config.save.failed"), respObj);
                } else {
                    sendMessage(ChatMessagePostType.RETURN_SET_EXPERIENCE_CONFIG.getType(),
                        OperateStatusEnum.SUCCESS.name(), I18nBundle.message("config.save.success"), respObj);
                }
            } else {
                sendMessage(ChatMessagePostType.RETURN_SET_EXPERIENCE_CONFIG.getType(),
                    OperateStatusEnum.ERROR.name(), I18nBundle.message("config.save.failed"), new JSONObject());
            }

        } catch (IOException e) {
            log.error("setExperienceConfig error! msg: {}", e.getMessage());
            sendMessage(ChatMessagePostType.RETURN_SET_EXPERIENCE_CONFIG.getType(),
                OperateStatusEnum.ERROR.name(), I18nBundle.message("config.save.failed"), new JSONObject());
        }
    }

    /**
     * Reads the experience config and reports it with the same success rules as
     * setExperienceConfig.
     */
    public void getExperienceConfig() {

        try {
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> resp = OkHttpUtil.getWithCode(
                getKernelServerAddress() + "/cag/experience/config", headers, null);
            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("getExperienceConfig code: {} resp: {}", code, respStr);

            if (code == HttpStatusCode.SUCCESS.getCode()) {
                JSONObject respObj = JSONObject.parseObject(respStr);
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    sendMessage(ChatMessagePostType.RETURN_EXPERIENCE_CONFIG.getType(), OperateStatusEnum.ERROR.name(),
                        I18nBundle.message("config.query.failed"), respObj);
                } else {
                    sendMessage(ChatMessagePostType.RETURN_EXPERIENCE_CONFIG.getType(), OperateStatusEnum.SUCCESS.name(),
                        I18nBundle.message("config.query.success"), respObj);
                }
            } else {
                sendMessage(ChatMessagePostType.RETURN_EXPERIENCE_CONFIG.getType(), OperateStatusEnum.ERROR.name(),
                    I18nBundle.message("config.query.failed"), new JSONObject());
            }
        } catch (Exception e) {
            log.error("getExperienceConfig error! msg: {}", e.getMessage());
            sendMessage(ChatMessagePostType.RETURN_EXPERIENCE_CONFIG.getType(), OperateStatusEnum.ERROR.name(),
                I18nBundle.message("config.query.failed"), new JSONObject());
        }
    }

    /**
     * Common envelope of type, status, message and data sent to the webview.
     */
    public void sendMessage(String type, String status, String msg, Object data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("status", status);
        jsonObject.put("message", msg);
        jsonObject.put("data", data);
        ChatMessageManager.getInstance(project)
            .sendCodeAgentMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * "increasement" is reported as "running", so running followed by increasement sends nothing
     * new. The raw value is returned so handleIndexProgress can still trigger incremental
     * indexing.
     */
    private String returnIndexProgress(boolean needRepeateReported) {
        String progress = CodeBaseKernelUtil.getIndexProgress(project);

        // 如果进度值没有变化，不发送消息
        String reportedProgress = "increasement".equals(progress) ? "running" : progress;
        // Forced reports resend even an unchanged value, as initLocalIndex does on start.
        if (!reportedProgress.equals(lastIndexProgress) || needRepeateReported) {
            lastIndexProgress = reportedProgress;

            // 构建并发送消息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("progress", reportedProgress);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_INDEX_PROGRESS.getType());
            chatMessage.setValue(JSONObject.toJSONString(jsonObject));
            ChatMessageManager.getInstance(project)
                .sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
        return progress;
    }

    /**
     * Wraps project memories in the success envelope with type "project".
     */
    private JSONObject listProjectPreferences(JSONObject message) {
        JSONArray respObj = queryProjectPreferences(message);
        JSONObject valueObj = new JSONObject();
        valueObj.put("message", I18nBundle.message("preference.list.success"));
        valueObj.put("result", "success");
        valueObj.put("data", respObj);
        valueObj.put("type", "project");
        return valueObj;
    }

    private JSONObject listPersonalPreferences() {
        JSONArray respObj = queryPreferences();
        JSONObject valueObj = new JSONObject();
        valueObj.put("message", I18nBundle.message("preference.list.success"));
        valueObj.put("result", "success");
        valueObj.put("data", respObj);
        valueObj.put("type", "personal");
        return valueObj;
    }

    /**
     * Static personal-preference query; errors give an empty array.
     */
    private static JSONArray queryPreferences() {
        JSONArray respObj;
        try {
            String resp =
                OkHttpUtil.get(getKernelServerAddress() + "/cag/preference", OkHttpUtil.getHeaders(null), null);
            log.info("listPreferences resp : {}", resp);
            respObj = JSONArray.parseArray(resp);
        } catch (Exception e) {
            respObj = new JSONArray();
            log.error("queryPreferences fail! msg: {}", e.getMessage(), e);
        }

        return respObj;
    }

    /**
     * A missing query searches with "", listing all project memories for this directory.
     */
    private JSONArray queryProjectPreferences(JSONObject message) {
        JSONArray respObj;
        try {
            String query = message.getString("query");
            String directory = project.getBasePath();
            String searchParam = query != null ? query : "";
            String url = OkHttpUtil.buildUri(
                getKernelServerAddress() + "/cag/memory",
                builder -> builder.addParameter("directory", directory)
                    .addParameter("search", searchParam)
            );
            String resp = OkHttpUtil.get(url, OkHttpUtil.getHeaders(project), null);
            log.info("queryProjectPreferences resp : {}", resp);
            respObj = JSONArray.parseArray(resp);
        } catch (Exception e) {
            respObj = new JSONArray();
            log.error("queryProjectPreferences fail! msg: {}", e.getMessage(), e);
        }
        return respObj;
    }

    /**
     * Supports modify, delete and removeAll; the returned word becomes the telemetry status, and
     * any other action, add included, returns "".
     */
    private String operateProjectPreference(String action, JSONObject preference) throws IOException {
        String directory = project.getBasePath();
        if ("modify".equalsIgnoreCase(action)) {
            String name = preference.getString("name");
            JSONObject body = new JSONObject();
            body.put("title", preference.getString("title"));
            body.put("context", preference.getString("context"));
            body.put("description", preference.getString("description"));
            String modifyUrl = OkHttpUtil.buildUri(
                getKernelServerAddress() + "/cag/memory/" + name,
                builder -> builder.addParameter("directory", directory)
            );
            String resp = OkHttpUtil.post(modifyUrl, new HashMap<>(), OkHttpUtil.getRequestBody(body));
            log.info("modifyProjectPreference resp : {}", resp);
            return "updated";
        } else if ("delete".equalsIgnoreCase(action)) {
            String name = preference.getString("name");
            String deleteUrl = OkHttpUtil.buildUri(
                getKernelServerAddress() + "/cag/memory/" + name,
                builder -> builder.addParameter("directory", directory)
            );
            String resp = OkHttpUtil.delete(deleteUrl, new HashMap<>(), OkHttpUtil.getRequestBody(new JSONObject()));
            log.info("deleteProjectPreference resp : {}", resp);
            return "deleted";
        } else if ("removeAll".equalsIgnoreCase(action)) {
            String removeAllUrl = OkHttpUtil.buildUri(
                getKernelServerAddress() + "/cag/memory",
                builder -> builder.addParameter("directory", directory)
            );
            String resp = OkHttpUtil.delete(removeAllUrl, new HashMap<>(), OkHttpUtil.getRequestBody(new JSONObject()));
            log.info("removeAllProjectPreferences resp : {}", resp);
            return "deleteAll";
        }
        log.error("operateProjectPreference unsupport action: {}", action);
        return "";
    }

    /**
     * Supports add, modify, delete and removeAll on personal preferences; modify and delete use
     * the preference's id in the path.
     */
    private String operatePersonalPreference(String action, JSONObject message, JSONObject preference) throws IOException {
        if ("add".equalsIgnoreCase(action)) {
            String resp =
                OkHttpUtil.post(getKernelServerAddress() + "/cag/preference", new HashMap<>(),
                    OkHttpUtil.getRequestBody(preference));
            log.info("addPreferences resp : {}", resp);
            return "created";
        } else if ("modify".equalsIgnoreCase(action)) {
            String id = message.getJSONObject("preference").getString("id");
            String resp = OkHttpUtil.put(getKernelServerAddress() + String.format("/cag/preference/%s", id),
                new HashMap<>(), OkHttpUtil.getRequestBody(preference));
            log.info("modifyPreferences resp : {}", resp);
            return "updated";
        } else if ("delete".equalsIgnoreCase(action)) {
            String id = message.getJSONObject("preference").getString("id");
            String resp = OkHttpUtil.delete(getKernelServerAddress() + String.format("/cag/preference/%s", id),
                new HashMap<>(), OkHttpUtil.getRequestBody(preference));
            log.info("deletePreferences resp : {}", resp);
            return "deleted";
        } else if ("removeAll".equalsIgnoreCase(action)) {
            String removeAllUrl = getKernelServerAddress() + "/cag/preference";
            Pair<Integer, String> resp = OkHttpUtil.deleteWithCode(removeAllUrl, OkHttpUtil.getHeaders(project),
                null);
            log.info("removeAllProjectPreferences resp code : {}, body: {}", resp.getFirst(), resp.getSecond());
            return "deleteAll";
        }
        log.error("operatePersonalPreference unsupport action: {}", action);
        return "";
    }

    /**
     * Records one preference change for telemetry, only while the switch cache is on; project
     * changes count as manual, others as explicit user.
     */
    private void userOperationPreferencesAndDot(Project project, String action, Boolean overwrite, String type) {
        if (!preferenceStatusSwitchCache) {
            log.info("userOperationPreferencesAndDot switch close!");
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                AttributesBuilder attributes = Attributes.builder()
                    .put("setting.source", "project".equalsIgnoreCase(type) ? "manual" : "explicit_user")
                    .put("preference.category", "")
                    .put("preference.scope", "project".equalsIgnoreCase(type) ? "project" : "user")
                    .put("preference.value_type", "string")
                    .put("setting.status", action)
                    .put("setting.overwrite", overwrite)
                    .put("memory.project", "project".equalsIgnoreCase(type) ? "project" : "user");
                OtlpService.instance(project).userPreferences("memory.preference_setting", attributes);
            } catch (Exception e) {
                log.error("listPreferencesAndDot error : {}", e.getMessage(), e);
            }
        });

    }

    /**
     * Current state of the delivery gate that sendAgentMessageQueue checks.
     */
    public boolean isDeliveryAck() {
        return isDeliveryAck;
    }

    /**
     * callAgentKernel opens the gate with this before sending a question.
     */
    public void setDeliveryAck(boolean deliveryAck) {
        isDeliveryAck = deliveryAck;
    }

    public static Map<String, String> getSPEC_DIFF_STAGE_TITLE_CN() {
        return SPEC_DIFF_STAGE_TITLE_CN;
    }

    public static Map<String, String> getSPEC_DIFF_STAGE_TITLE_EN() {
        return SPEC_DIFF_STAGE_TITLE_EN;
    }

    public static Map<String, String> getSPEC_INHERENT_THREE_SUBAGENTS_CN() {
        return SPEC_INHERENT_THREE_SUBAGENTS_CN;
    }

    public static Map<String, String> getSPEC_INHERENT_THREE_SUBAGENTS_EN() {
        return SPEC_INHERENT_THREE_SUBAGENTS_EN;
    }

    public static Map<String, String> getSPEC_NEXT_STAGE() {
        return SPEC_NEXT_STAGE;
    }

    public Long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(Long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public Map<String, Boolean> getIsLastSend() {
        return isLastSend;
    }

    public void setIsLastSend(Map<String, Boolean> isLastSend) {
        this.isLastSend = isLastSend;
    }

    public Project getProject() {
        return project;
    }

    public QuestionBodyData getBody() {
        return body;
    }

    public void setBody(QuestionBodyData body) {
        this.body = body;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public String getWebSocketconnectUrl() {
        return webSocketconnectUrl;
    }

    public void setWebSocketconnectUrl(String webSocketconnectUrl) {
        this.webSocketconnectUrl = webSocketconnectUrl;
    }

    public String getWebSocketSessionId() {
        return webSocketSessionId;
    }

    public void setWebSocketSessionId(String webSocketSessionId) {
        this.webSocketSessionId = webSocketSessionId;
    }

    public static Long getLastHeartbeatTs() {
        return lastHeartbeatTs;
    }

    public static void setLastHeartbeatTs(Long lastHeartbeatTs) {
        CodeAgentKernelService.lastHeartbeatTs = lastHeartbeatTs;
    }

    public Map<String, List<ModelOutPut>> getMessageContentMap() {
        return messageContentMap;
    }

    public void setMessageContentMap(Map<String, List<ModelOutPut>> messageContentMap) {
        this.messageContentMap = messageContentMap;
    }

    public Map<String, ChatInStreamParameters> getChatInStreamParameters() {
        return chatInStreamParameters;
    }

    public Map<String, Boolean> getSessionStatus() {
        return sessionStatus;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getUserInitiatedSessionIds() {
        return userInitiatedSessionIds;
    }

    /**
     * Returns the live mapping; links added through it are seen at once by getRootMainSessionId.
     */
    public SessionSubSessionMapping getSessionSubSessionMapping() {
        return sessionSubSessionMapping;
    }

    public String getSendId() {
        return sendId;
    }

    public Map<String, String> getQueIdMap() {
        return queIdMap;
    }

    public Map<String, Boolean> getThinkingMap() {
        return thinkingMap;
    }

    /**
     * Returns the live deque, not a copy.
     */
    public BlockingDeque<JSONObject> getAgentMessageQueue() {
        return agentMessageQueue;
    }

    /**
     * Returns the shared static map used for tmpChatId lookups.
     */
    public static Map<String, String> getTemSessionIdMap() {
        return temSessionIdMap;
    }

    public static Map<String, MessageTimeDetails> getMessageTimeDetailsMap() {
        return messageTimeDetailsMap;
    }

    public void setPreferenceStatusSwitchCache(Boolean preferenceStatusSwitchCache) {
        this.preferenceStatusSwitchCache = preferenceStatusSwitchCache;
    }

    public void setMemoryPluginCache(Boolean memoryPluginCache) {
        this.memoryPluginCache = memoryPluginCache;
    }

    public String getHttpProxyCache() {
        return httpProxyCache;
    }

    public void setHttpProxyCache(String httpProxyCache) {
        this.httpProxyCache = httpProxyCache;
    }

    public String getHttpProxyNoProxyForCache() {
        return httpProxyNoProxyForCache;
    }

    public void setHttpProxyNoProxyForCache(String httpProxyNoProxyForCache) {
        this.httpProxyNoProxyForCache = httpProxyNoProxyForCache;
    }

}
