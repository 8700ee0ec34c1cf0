package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.OperateStatusEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    // 等待输出消息队列执行完毕状态标志
    private volatile boolean isDeliveryAck = true;

    private ScheduledExecutorService indexProgressExecutor;

    // 用于存储上一次发送的进度值，避免重复发送
    private volatile String lastIndexProgress;

    /**
     * The empty key stands for "no stage yet" and shows the first stage's title.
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
     * Stages form a fixed chain: "" -> requirementDesign -> frameworkDesign -> taskDesign ->
     * taskExecute -> "". After taskExecute the next stage is empty, which maps back to
     * requirementDesign through the "" entry.
     */
    private static final Map<String, String> SPEC_NEXT_STAGE = new HashMap<String, String>() {
        {
            put("requirementDesign", "frameworkDesign");
            put("frameworkDesign", "taskDesign");
            put("taskDesign", "taskExecute");
            put("taskExecute", "");
            put("", "requirementDesign");
        }
    };
    private Long lastSendTime = 0L;
    private Map<String, Boolean> isLastSend = new ConcurrentHashMap<>();
    // 项目本身
    Project project;
    private QuestionBodyData body;

    private String sessionId = "";
    private String messageId = "";
    private String lastSessionId = "";

    /**
     * WebSocket 服务连接地址
     */
    private String webSocketconnectUrl = "";
    private String webSocketSessionId = "";

    /**
     * WebSocket 心跳上次发送TS记录
     */
    public static Long lastHeartbeatTs;

    private Map<String, List<ModelOutPut>> messageContentMap = new HashMap<>();
    private Map<String, ChatInStreamParameters> chatInStreamParameters = new HashMap<>();
    private Map<String, Boolean> sessionStatus = new HashMap<>();
    private Set<String> userInitiatedSessionIds = ConcurrentHashMap.newKeySet();
    private SessionSubSessionMapping sessionSubSessionMapping = new SessionSubSessionMapping();
    private String sendId;
    private Map<String, String> queIdMap = new HashMap<>();
    private Map<String, Boolean> thinkingMap = new HashMap<>();
    /**
     * Unbounded deque shared with its consumers through the getter below. Offers never block.
     */
    private final BlockingDeque<JSONObject> agentMessageQueue = new LinkedBlockingDeque<>();

    private void restartTimerWithInterval(long intervalMs) { // 创建新的调度器
        ScheduledExecutorService oldExecutor = indexProgressExecutor;
        // A new single-thread scheduler is built and started before the old one is shut down, so
        // progress polling never stops during a restart. The old one gets shutdown(), not
        // shutdownNow(), so a tick already running finishes first. For a short moment both
        // schedulers can be running a tick.
        indexProgressExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            // Daemon thread, so a timer left running never keeps the JVM alive on exit.
            Thread t = new Thread(r, "IndexProgress-Executor");
            t.setDaemon(true);
            return t;
        });

        // The first tick waits a full interval. For example, with intervalMs = 2000 the first poll
        // happens 2 s after the restart, then every 2 s after that.
        indexProgressExecutor.scheduleAtFixedRate(this::handleIndexProgress, intervalMs, intervalMs,
                TimeUnit.MILLISECONDS);

        if (oldExecutor != null) {
            // 关闭旧调度器
            oldExecutor.shutdown();
        }
        log.info("index progress timer restarted with interval: {}ms", intervalMs);
    }

    /**
     * Static and concurrent, so entries are visible across all instances and threads.
     */
    public final static Map<String, String> temSessionIdMap = new ConcurrentHashMap<>();

    public JSONObject initLocalIndex() {
        // 如果开关打开，则执行索引相关逻辑
        try {
            JSONObject jsonObject = new JSONObject();
            String osName = System.getProperty("os.name", "").toLowerCase();
            boolean isMac = osName.contains("mac");
            // "show" is false on macOS or without the local tool permission. In that case the
            // object holds only "show", with no "open" or "manual" keys.
            jsonObject.put("show", CodeBaseKernelUtil.codebaseLocalToolPermission && !isMac);
            if (!CodeBaseKernelUtil.codebaseLocalToolPermission || isMac) {
                return jsonObject;
            }
            boolean codeGraphStatus = CodeBaseKernelUtil.getCodeGraphStatus();
            jsonObject.put("open", codeGraphStatus);
            boolean manual = CodeBaseKernelUtil.getManualIndex(project);
            jsonObject.put("manual", manual);
            // The kernel call and timer control run on a pooled thread, so this method returns the
            // flags at once. codeGraphStatus and manual are captured here, before the background
            // work runs.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                if (codeGraphStatus) {
                    String progress = returnIndexProgress(true);
                    // Indexing is triggered automatically only when the index is still "init" and
                    // the user has not chosen manual indexing.
                    if (!manual && "init".equalsIgnoreCase(progress)) {
                        CodeBaseKernelUtil.triggerManualIndex("codegraph", project.getBasePath());
                    }
                    // The timer runs only while the code graph is enabled. Otherwise any running
                    // timer is stopped.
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
     * Static as well, so message timing details are shared by all instances.
     */
    public static Map<String, MessageTimeDetails> messageTimeDetailsMap = new ConcurrentHashMap<>();

    // preference
    public volatile Boolean preferenceStatusSwitchCache = Boolean.FALSE;
    public Boolean memoryPluginCache = Boolean.FALSE;
    /**
     * Proxy settings are read once when the object is built. Later changes are seen only through
     * the setters below.
     */
    public String httpProxyCache = ProxyHelper.getPluginHttpProxyUrl();
    public volatile String httpProxyNoProxyForCache = ProxyHelper.getPluginsProxyConfigFromSetting()
        .getHttpProxyNoProxyFor();

    public void setExperienceConfig(String messageValue) {
        // The request text is parsed outside the try block, so malformed JSON propagates to the
        // caller, and no reply message is sent.
        JSONObject body = JSONObject.parseObject(messageValue);
        // 转发到后端
        try {
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> resp = OkHttpUtil.postWithCode(getKernelServerAddress() + "/cag/experience/config",
                headers, OkHttpUtil.getRequestBody(body));
            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("setExperienceConfig code: {} resp: {}", code, respStr);

            // An HTTP success can still be a failure. A body whose "status" is "ERROR" (any case)
            // is reported as an error, with the body passed through as data.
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

    public void getExperienceConfig() {

        try {
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> resp = OkHttpUtil.getWithCode(
                getKernelServerAddress() + "/cag/experience/config", headers, null);
            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("getExperienceConfig code: {} resp: {}", code, respStr);

            // Same handling as setExperienceConfig: the HTTP code decides first, then the body's
            // "status" field.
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
     * Every reply to the webview has the same envelope: type, status, message and data. data may
     * be any object that fastjson can serialize.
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

    private String returnIndexProgress(boolean needRepeateReported) {
        String progress = CodeBaseKernelUtil.getIndexProgress(project);

        // 如果进度值没有变化，不发送消息
        String reportedProgress = "increasement".equals(progress) ? "running" : progress;
        // needRepeateReported forces a send even when the value has not changed. This is used on
        // init so a freshly opened view gets the current state.
        if (!reportedProgress.equals(lastIndexProgress) || needRepeateReported) {
            lastIndexProgress = reportedProgress;

            // 构建并发送消息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("progress", reportedProgress);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_INDEX_PROGRESS.getType());
            chatMessage.setValue(JSONObject.toJSONString(jsonObject));
            // Progress goes through the chat channel as a ChatMessage whose value is a nested JSON
            // string, not through the code agent envelope used by sendMessage.
            ChatMessageManager.getInstance(project)
                .sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
        // Returns the raw kernel value, not the mapped one, so callers can still test for "init"
        // or "increasement".
        return progress;
    }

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
     * Any failure, including a body that is not an array, gives an empty array, so the list view
     * shows nothing instead of an error.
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

    private JSONArray queryProjectPreferences(JSONObject message) {
        JSONArray respObj;
        try {
            String query = message.getString("query");
            String directory = project.getBasePath();
            // A missing query is sent as an empty search.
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
     * Project preferences are keyed by the project's base path, passed as the "directory" query
     * parameter.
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
            // The returned word is fixed per action and does not depend on the server response.
            // The response is only logged.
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
        // An unknown action logs an error and returns an empty string, without making a request.
        log.error("operateProjectPreference unsupport action: {}", action);
        return "";
    }

    private String operatePersonalPreference(String action, JSONObject message, JSONObject preference) throws IOException {
        if ("add".equalsIgnoreCase(action)) {
            String resp =
                OkHttpUtil.post(getKernelServerAddress() + "/cag/preference", new HashMap<>(),
                    OkHttpUtil.getRequestBody(preference));
            log.info("addPreferences resp : {}", resp);
            return "created";
        } else if ("modify".equalsIgnoreCase(action)) {
            // The id comes from message.preference, not from the preference argument. Modify and
            // delete need that nested object to be present.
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
            // removeAll goes through deleteWithCode with the project headers, and logs both the
            // status code and the body.
            String removeAllUrl = getKernelServerAddress() + "/cag/preference";
            Pair<Integer, String> resp = OkHttpUtil.deleteWithCode(removeAllUrl, OkHttpUtil.getHeaders(project),
                null);
            log.info("removeAllProjectPreferences resp code : {}, body: {}", resp.getFirst(), resp.getSecond());
            return "deleteAll";
        }
        log.error("operatePersonalPreference unsupport action: {}", action);
        return "";
    }

    private void userOperationPreferencesAndDot(Project project, String action, Boolean overwrite, String type) {
        // When the preference switch is off, no telemetry is sent at all.
        if (!preferenceStatusSwitchCache) {
            log.info("userOperationPreferencesAndDot switch close!");
            return;
        }
        // Telemetry runs on a pooled thread, and its failures are only logged, so a user action
        // never waits on or fails because of reporting.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // The type "project" (any case) gives manual/project/project. Any other type,
                // including null, is treated as a personal preference and gives
                // explicit_user/user/user.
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

    public boolean isDeliveryAck() {
        return isDeliveryAck;
    }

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

    public Set<String> getUserInitiatedSessionIds() {
        return userInitiatedSessionIds;
    }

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

    public BlockingDeque<JSONObject> getAgentMessageQueue() {
        return agentMessageQueue;
    }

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
