package com.huawei.snap.chat.agent.codeagent;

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

/**
 * Manages the code agent kernel: its web socket, server-sent event stream, message queue with
 * delivery acknowledgement, and per-session state.
 */
public class CodeAgentKernelService {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    private static final int MIN_ANSWER_LENGTH = 2;

    /**
     * max delivery ack time
     */
    private static final long MAX_DELIVERY_TIME = 5000;
    private static String kernelServerAddress = "http://127.0.0.1:%s";

    private static final String OMO_PROVIDER_PATH = "/oh-my-opencode.json";
    private static final String CAG_CRON_TASKS_PATH = "/cag/cron/tasks";

    /**
     * Starts true so the first queued messages are handled before any acknowledgement has been
     * received.
     */
    private volatile boolean isDeliveryAck = true;

    public final AtomicBoolean kernelErrorTriggered = new AtomicBoolean(false);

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
            put("requirementDesign", "需求规格设计");
            put("frameworkDesign", "实现方案创建");
            put("taskDesign", "编码任务规划");
            put("taskExecute", "任务执行");
            // An empty stage falls back to the title of the first stage, so an unset spec model
            // still shows a title.
            put("", "需求规格设计");
        }
    };

    private static final Map<String, String> SPEC_DIFF_STAGE_TITLE_EN = new HashMap<String, String>() {
        {
            put("requirementDesign", "Requirement Generation");
            put("frameworkDesign", "Design Creation");
            put("taskDesign", "Task Planning");
            put("taskExecute", "Task Execution");
            put("", "Requirement Generation");
        }
    };

    private static final Map<String, String> SPEC_INHERENT_THREE_SUBAGENTS_CN = new HashMap<String, String>() {
        {
            put("requirementDesign", "调用spec-requirement-agent这个Task工具");
            put("frameworkDesign", "调用spec-design-agent这个Task工具");
            put("taskDesign", "调用spec-task-agent这个Task工具");
            // taskExecute calls no sub-agent, so its instruction is empty.
            put("taskExecute", "");
            put("", "调用spec-requirement-agent这个Task工具");
        }
    };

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
            put("", "spec-requirement-agent");
            put("requirementDesign", "spec-design-agent");
            put("frameworkDesign", "spec-task-agent");
            put("taskDesign", "");
            put("taskExecute", "");
        }
    };

    private Long lastSendTime = 0L;
    /**
     * ConcurrentHashMap because this is shared between the SSE thread and other threads.
     */
    private Map<String, Boolean> isLastSend = new ConcurrentHashMap<>();

    Project project;
    /**
     * key: sessionId
     * value: true: frontend can render, false: frontend cannot render
     */
    private final Map<String, Boolean> isSpecSubagentMap = new ConcurrentHashMap<>();

    private QuestionBodyData body;

    private String sessionId = "";
    /**
     * All session IDs known to belong to this project.
     * Used to skip Goal SSE events of sessions that are not known here.
     */
    private final Set<String> knownSessionIds = ConcurrentHashMap.newKeySet();
    private String messageId = "";
    private String lastSessionId = "";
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
     * These plain HashMaps have no locking of their own, so callers on different threads must not
     * change them at once.
     */
    private Map<String, List<ModelOutPut>> messageContentMap = new HashMap<>();
    private Map<String, ChatInStreamParameters> chatInStreamParameters = new HashMap<>();
    private Map<String, Boolean> sessionStatus = new HashMap<>();


    /**
     * User-initiated (foreground) session IDs.
     * Backend-only (background) sessions are those NOT in this set —
     * they should NOT be mapped to tabs or sent to the frontend.
     */
    private Set<String> userInitiatedSessionIds = ConcurrentHashMap.newKeySet();
    private SessionSubSessionMapping sessionSubSessionMapping = new SessionSubSessionMapping();
    private String sendId;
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

    public Boolean memoryPluginCache = Boolean.FALSE;

    public String httpProxyCache = ProxyHelper.getPluginHttpProxyUrl();

    public volatile String httpProxyNoProxyForCache = ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor();

    private volatile long currentIntervalMs = 5000;

    public CodeAgentKernelService(Project project) {
        this.project = project;
    }


    private boolean isProjectUntrusted() {
        return ProjectTrustUtil.shouldBlock(project);
    }

    public void setSessionId(String sessionId) {
        log.info("set New sessionId:{}", sessionId);
        this.sessionId = sessionId;
        // Only non-empty IDs are added to knownSessionIds, which the Goal event filter checks; the
        // current session ID is still set even when it is null or empty.
        if (sessionId != null && !sessionId.isEmpty()) {
            knownSessionIds.add(sessionId);
        }
    }

    public String getCurrentSpecModel(String sessionId) {
        // An unknown session yields an empty string, which the stage maps below key as the state
        // before any stage.
        return this.currentSpecModelMap.getOrDefault(sessionId, "");
    }

    public void setCurrentSpecModel(String sessionId, String specModel) {
        currentSpecModelMap.put(sessionId, specModel);
        log.info("[SDD-Map] currentSpecModelMap.put: sessionId={}, specModel={}", sessionId, specModel);
    }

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
     * The port is read on every call, so a changed webserverPort takes effect without restarting
     * the service.
     */
    public static String getKernelServerAddress() {
        String port = String.valueOf(CodeElfPersistentState.getInstance().webserverPort);
        return String.format(kernelServerAddress, port);
    }

    /**
     * Get service instance
     */
    public static CodeAgentKernelService getInstance(Project project) {
        return project.getService(CodeAgentKernelService.class);
    }

    /**
     * initialize web socket
     */
    public void initWebSocket() {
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

            // Only 2xx responses count as success, from SUCCESS inclusive up to MULTIPLE_CHOICES
            // exclusive.
            if (response.statusCode() >= HttpStatusCode.SUCCESS.getCode()
                && response.statusCode() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                JSONObject jsonObject = JSON.parseObject(response.body());

                webSocketSessionId = jsonObject.getString("sessionId");
                webSocketconnectUrl = jsonObject.getString("connectUrl");

                // With no connect URL the method returns quietly and no WebSocket client is
                // created; the session ID read above is still kept.
                if (webSocketconnectUrl == null || webSocketconnectUrl.trim().isEmpty()) {
                    return;
                }

                // Replaces the first five characters of the connect URL with "ws:"; for a URL that
                // starts with "http:" this yields "ws:" plus the rest, while any other prefix
                // would be cut wrongly.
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
        // The event stream is opened only for trusted projects, so an untrusted project gets no
        // event stream and no ack checker.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            log.info("webserver event start init:{}, base path:{}", getKernelServerAddress(), project.getBasePath());
            String eventUrl = getKernelServerAddress() + "/event?directory=" + project.getBasePath();
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "text/event-stream");
                headers.put("x-user-token", "your-token-here");
                headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());

                String clientId = UUID.randomUUID().toString().replace("-", "");
                log.info("webserver event init start : {}", clientId);

                // The previous SSE client is torn down first so two streams never feed the same
                // queue.
                if (Objects.nonNull(sseClient)) {
                    sseClient.destroyEvent();
                }

                // The ack checker is started before connecting so messages queued by the new
                // stream are drained even if no acknowledgement ever arrives.
                startDeliveryAckExecutor();

                // Build SSE client
                SseClient.Builder clientBuilder = new SseClient.Builder().url(eventUrl).headers(headers)
                    .func((responseBody, code, message) -> {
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
                                        // Lines of at most MIN_ANSWER_LENGTH (2) characters, such
                                        // as the blank separators between server-sent events,
                                        // carry no payload.
                                        if (line.length() <= MIN_ANSWER_LENGTH) {
                                            continue;
                                        }
                                        // Everything from the first '{' on is parsed as JSON, so a
                                        // prefix such as "data: " is dropped; lines without a
                                        // brace are skipped.
                                        int startIndex = line.indexOf('{');
                                        if (startIndex == -1) {
                                            continue;
                                        }
                                        String jsonQuestion = line.substring(startIndex);
                                        JSONObject jsonRes = JSON.parseObject(jsonQuestion);
                                        String type = jsonRes.getString("type");
                                        if ("file.watcher.cac.updated".equalsIgnoreCase(type)) {
                                            continue;
                                        }

                                        // Heartbeats only refresh the listener's timestamp and are
                                        // neither logged nor queued, so they do not flood the log
                                        // or the message queue.
                                        if ("server.heartbeat".equalsIgnoreCase(type)) {
                                            AgentKernelListener.lastHeartbeatTime = System.currentTimeMillis();
                                            continue;
                                        }
                                        // Long lines are logged as the first 1000 and the last 300
                                        // characters; a 5000-character line logs characters 0-999
                                        // and 4700-4999.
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
                                            String goalSessionId = goalProperties != null ? goalProperties.getString("sessionId") : null;
                                            // An event without a session ID is still handled; only
                                            // an event naming a session ID not in knownSessionIds
                                            // is dropped, which needs setSessionId to have
                                            // registered the session first.
                                            if (goalSessionId != null && !goalSessionId.isEmpty() && !knownSessionIds.contains(goalSessionId)) {
                                                log.info("[GoalSse] Skipping goal event {} for unknown session {} (likely belongs to another project)", type, goalSessionId);
                                                continue;
                                            }
                                            SessionEventHandler goalHandler = SessionEventHandlerFactory.getHandler(type);
                                            if (goalHandler != null) {
                                                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                                                goalHandler.handle(jsonRes, chatMessageManager, this);
                                            }
                                            continue;
                                        }

                                        agentMessageQueuePut(jsonRes);
                                        sendAgentMessageQueue();
                                    } catch (Exception e) {
                                        log.error("Exception error :", e);
                                    }
                                }
                            } catch (Exception e) {
                                log.error("line execute error : ", e);
                            }
                        } else {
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
                            log.info("Stream completed.");
                            // When the stream ends the project is marked uninitialised, so later
                            // code can tell that the event stream must be set up again.
                            CodeElfPersistentState.getInstance()
                                .getProjectInitFlag().put(project.getBasePath(), false);
                        }
                    });

                sseClient = clientBuilder.build();
                // Connect event bus
                sseClient.connect();
                // The init flag is set true after connect and set back to false in onComplete, so
                // it tracks whether this project's stream is live.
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
        // Any previous executor is shut down first, so each initEvent call leaves exactly one
        // ack-check thread running; stopping sets the field to null, which makes the check below
        // always true here.
        stopDeliveryAckExecutor();
        if (deliveryAckExecutor == null || deliveryAckExecutor.isShutdown()) {
            deliveryAckExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Delivery-ack-Check");
                t.setDaemon(true);
                return t;
            });
            // Runs every 5 seconds after the previous run ends, starting at once; the first run
            // after a restart finds lastDeliveryAck far in the past and so drains anything already
            // queued.
            deliveryAckExecutor.scheduleWithFixedDelay(this::performTaskDeliveryAck, 0, 5, TimeUnit.SECONDS);
            log.info("delivery ack monitoring started");
        }
    }

    /**
     * stop check delivery ack task
     */
    private void stopDeliveryAckExecutor() {
        if (deliveryAckExecutor != null && !deliveryAckExecutor.isShutdown()) {
            // shutdownNow interrupts a check that is running; the wait is capped at 2 seconds so a
            // stuck check cannot block reconnecting.
            deliveryAckExecutor.shutdownNow();
            try {
                if (!deliveryAckExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("Delivery ack executor did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for health check executor termination", e);
                // Restores the interrupt flag so the calling thread can still see that it was
                // interrupted.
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
        // If no acknowledgement has arrived for more than MAX_DELIVERY_TIME (5000 ms), delivery is
        // forced open again so a lost ack cannot stall the queue for good; with the 5 s check
        // period a stalled queue resumes after roughly 5 to 10 s.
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
        // Both the SSE reader thread and the delivery-ack thread drain the queue, so this lock
        // keeps messages handled one at a time and in arrival order.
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
                        // drops that message; the catch below then ends this drain while later
                        // messages stay queued.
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
        // Zero or negative totals are not sent to the frontend.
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
            // A missing tokens object counts as zero tokens; a missing "total" inside it fails to
            // unbox and is also turned into zero by the catch below.
            if (!Objects.nonNull(tokens)) {
                return 0;
            }
            return tokens.getInteger("total");
        } catch (Exception e) {
            log.error("get total tokens from part failed! {}", e.getMessage(), e);
            return 0;
        }
    }

    public static void returnOpenBrowserResult(@NotNull Project project, Map<String, Object> requestBody) {
        // Untrusted projects never send the reply to the kernel.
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

}
