/*
 * Polls a remote queue-status endpoint for chat sessions and turns queue results into chat
 * response payloads. checkQueueStatus performs one HTTP query. startQueueCheckTaskIfNeeded runs
 * that query repeatedly for a session on a shared one-thread scheduler and records the future in
 * scheduledTasks, which cancelQueueCheckTask and clearAllQueueCheckTask remove and cancel.
 * isNeedPolling makes a one-off query to decide whether a session should keep polling, and the
 * getQueueJsonObject overloads build the message objects. Session data (poll task id, model id,
 * answering flag) is read from the poll task map of the project's ChatMessageManager.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.QueueStatusEnum;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QueueStatusResponse;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueUtils {
    private static final Logger log = LoggerFactory.getLogger(QueueUtils.class);
    /**
     * One thread serves every session's checks, so a slow request delays other sessions' runs
     * rather than running beside them.
     */
    private static final ScheduledExecutorService queueCheckScheduler = Executors.newScheduledThreadPool(1);
    // sessionId -> ScheduledFuture
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();
    private static final long QUEUE_CHECK_INTERVAL_MINUTES = 1;
    // Total duration for queue checking
    private static final long QUEUE_CHECK_DURATION_MINUTES = 30;
    /**
     * 30 / 1 = 30 runs; the task cancels itself on the 30th run, so it makes 29 status requests
     * (minutes 0 through 28) and stops at minute 29.
     */
    private static final int MAX_CHECK_COUNT = (int) (QUEUE_CHECK_DURATION_MINUTES / QUEUE_CHECK_INTERVAL_MINUTES);

    /**
     * Check queue status
     *
     * @param project current project
     * @param taskId poll task id
     * @param modelId model id
     * @return queue status, or null if the request failed
     */
    public static QueueStatusResponse checkQueueStatus(Project project, String taskId, String modelId) {
        try {
            String url = TsBotServiceUtil.getQueueStatusUrl();

            // Build request headers
            Map<String, String> headers = new HashMap<>();
            headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            headers.put("Agent-Type", AgentType.INFERHUB_AGENT.getType());
            headers.put("X-Language", I18nUtil.getXLanguage());

            // Build query parameters
            URIBuilder uriBuilder = new URIBuilder(url);
            // Double-brace initialisation builds anonymous subclasses; the LinkedHashMap keeps
            // model ahead of task_id, and each key maps to a one-element list.
            LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<String, List<String>>() {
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

            // Send request
            Optional<HttpResponse> httpResponseOptional = LoginService.getInstance().syncGet(project, uriBuilder.build().toString(), headers, queryParams);
            // No response at all is treated as a failure and yields null.
            if (httpResponseOptional.isEmpty()) {
                return null;
            }
            int statusCode = httpResponseOptional.get().getStatusCode();
            String strBody = httpResponseOptional.get().getBodyAsString();
            log.debug("[QUEUE] Get queue status code: {} response: {}", statusCode, strBody);

            // Parse response
            JSONObject msgJson = JSONObject.parseObject(strBody);
            // The body is parsed before the status is checked, so a body that is not valid JSON
            // throws and the catch returns null. Under NOT_WHITELIST, only the frequency-limit
            // error code becomes an ERROR response carrying code, message and optional detail;
            // other codes fall through to the generic check.
            if (statusCode == HttpStatusCode.NOT_WHITELIST.getCode()) {
                // Handle request frequency limit error
                if (ErrorCode.REQUEST_FREQUENCY_LIMIT.getCode().equals(msgJson.getString("error_code"))) {
                    QueueStatusResponse queueStatusResponse = new QueueStatusResponse();
                    queueStatusResponse.setStatus(QueueStatusEnum.ERROR.getType());
                    queueStatusResponse.setErrorCode(msgJson.getString("error_code"));
                    queueStatusResponse.setErrorMsg(msgJson.getString("error_msg"));
                    if (msgJson.containsKey("error_detail")) {
                        queueStatusResponse.setErrorDetail(msgJson.getJSONObject("error_detail"));
                    }
                    return queueStatusResponse;
                }
            }
            // Handle other status codes
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                // Any code rejected by checkResponseCode gives null, the same result as a network
                // failure.
                return null;
            }

            // On success the body is mapped onto QueueStatusResponse by fastjson's field-name
            // matching.
            return JSONObject.parseObject(strBody, QueueStatusResponse.class);
        } catch (Exception e) {
            // URI building, network and parse errors all end here, so callers only ever see null
            // for them.
            return null;
        }
    }

    /**
     * Start timed check for queue status
     *
     * @param part message part containing the session id
     * @param chatMessageManager chat message manager
     */
    public static void startQueueCheckTaskIfNeeded(JSONObject part, ChatMessageManager chatMessageManager) {
        // Each precondition returns early in turn: no session id, a task already registered, no
        // poll info or not answering, missing task or model id. A task is scheduled only when all
        // of them pass.
        String currentSessionId = part.getString("sessionID");
        if (StringUtils.isEmpty(currentSessionId)) {
            return;
        }

        // If a scheduled task for this session already exists, don't start again
        if (scheduledTasks.containsKey(currentSessionId)) {
            return;
        }

        // Get task ID from current session
        Project project = chatMessageManager.getMyProject();
        // The info comes from the project's ChatMessageManager instance; only sessions whose reply
        // is still being answered are polled.
        QueueMessageInfo infoHisJson = ChatMessageManager.getInstance(project).getPollTaskIdMap().get(currentSessionId);
        if (Objects.isNull(infoHisJson) || !infoHisJson.isAnswering()) {
            return;
        }

        // Get required parameters
        String pollTaskId = infoHisJson.getPollTaskId();
        // Task and model ids are captured now, so later changes to the map entry do not reach the
        // running task.
        String pollModelId = infoHisJson.getModelId();

        if (StringUtils.isEmpty(pollTaskId) || StringUtils.isEmpty(pollModelId)) {
            return;
        }

        // Create check counter
        AtomicInteger checkCount = new AtomicInteger(0);

        // Create and start scheduled task
        ScheduledFuture<?> scheduledTask = queueCheckScheduler.scheduleAtFixedRate(() -> {
            // Exceptions are caught inside the run because a ScheduledExecutorService suppresses
            // all later runs of a periodic task once one throws. The returned status is not used
            // here; each run only issues the request.
            try {
                // Check if the maximum check count has been reached
                if (checkCount.incrementAndGet() >= MAX_CHECK_COUNT) {
                    // Exceeded check count, auto-cancel the scheduled task
                    cancelQueueCheckTask(currentSessionId);
                    log.info("Queue check task terminated for session {} after {} minutes", currentSessionId, QUEUE_CHECK_DURATION_MINUTES);
                    return;
                }

                // Check queue status
                checkQueueStatus(project, pollTaskId, pollModelId);
            } catch (Exception e) {
                log.warn("Queue check failed for session {}: {}", currentSessionId, e.getMessage());
            }
        }, 0, QUEUE_CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);

        // Registering the future makes later calls for this session skip scheduling and lets
        // cancelQueueCheckTask find it; the first run starts with zero delay.
        scheduledTasks.put(currentSessionId, scheduledTask);
        log.info("Queue check task started for session {}, duration: {} minute(s), max check count: {}",
                currentSessionId, QUEUE_CHECK_DURATION_MINUTES, MAX_CHECK_COUNT);
    }

    /**
     * Cancel scheduled queue status check task
     *
     * @param sessionId session id
     */
    public static void cancelQueueCheckTask(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }

        // remove both fetches and drops the entry, so a second cancel for the same session finds
        // nothing and logs nothing; cancel(true) also interrupts a run in progress.
        ScheduledFuture<?> task = scheduledTasks.remove(sessionId);
        if (Objects.nonNull(task)) {
            task.cancel(true);
            log.info("Queue check task cancelled for session {}", sessionId);
        }
    }

    /**
     * Cancel all queue task
     */
    public static void clearAllQueueCheckTask() {
        if (scheduledTasks.isEmpty()) {
            return;
        }
        for (ScheduledFuture<?> scheduledTask : scheduledTasks.values()) {
            if (Objects.nonNull(scheduledTask)) {
                scheduledTask.cancel(true);
            }
        }
        // Once cleared, startQueueCheckTaskIfNeeded can schedule again for any session.
        scheduledTasks.clear();
        log.info("Queue check task cancelled for all sessions");
    }

    /**
     * Check whether the session still needs queue polling
     *
     * @param project current project
     * @param sessionId session id
     * @return true if polling is needed
     */
    public static boolean isNeedPolling(@NotNull Project project, String sessionId) {
        QueueMessageInfo queueMessageInfoHis = ChatMessageManager.getInstance(project).getPollTaskIdMap().get(sessionId);
        log.info("isNeedPolling queueMessageInfoHis: {}", queueMessageInfoHis);
        // no need to check other sessionId
        if (Objects.isNull(queueMessageInfoHis)) {
            // A session with no poll entry never queued, so no poll is needed.
            return false;
        }

        String taskId = queueMessageInfoHis.getPollTaskId();
        // The currently selected model takes precedence; the stored model id is used only when
        // nothing is selected.
        String currentModel = ChatMessageManager.getInstance(project).getCurrentSelectModelId();
        if (StringUtils.isEmpty(currentModel)) {
            currentModel = queueMessageInfoHis.getModelId();
        }
        QueueStatusResponse queueStatusResponse = QueueUtils.checkQueueStatus(project, taskId, currentModel);
        // error or working status needs no polling
        if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.ERROR.getType().equals(queueStatusResponse.getStatus())) {
            return false;
        }
        if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.WORKING.getType().equals(queueStatusResponse.getStatus())) {
            return false;
        }
        // Polling continues when the request failed (null) or the status is anything other than
        // ERROR or WORKING, for example a still-queued status.
        return true;
    }

    /**
     * Builds a neutral payload: zero wait count, empty message and empty arrays, with no
     * queueStatus key.
     */
    public static JSONObject getQueueJsonObject(String currentSessionId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.ADD_RESPONSE.getType());
        jsonObject.put("chatId", currentSessionId);
        jsonObject.put("waitNum", 0);
        jsonObject.put("message", "");
        jsonObject.put("buttons", new JSONArray());
        jsonObject.put("links", new JSONArray());
        return jsonObject;
    }

    /**
     * queueStatusResponse must be non-null, as its getters are called without a check.
     */
    public static JSONObject getQueueJsonObject(String currentSessionId, boolean isWaiting, QueueStatusResponse queueStatusResponse) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.ADD_RESPONSE.getType());
        jsonObject.put("queueStatus", isWaiting);
        jsonObject.put("chatId", currentSessionId);
        jsonObject.put("waitNum", queueStatusResponse.getQueuePosition());
        String message = queueStatusResponse.getMessage();
        // A blank message leaves the key absent instead of sending it.
        if (StringUtils.isNotBlank(message)) {
            jsonObject.put("message", queueStatusResponse.getMessage());
        }
        JSONArray buttons = queueStatusResponse.getButtons();
        // Missing buttons or links become empty arrays, so the payload always carries both arrays.
        if (Objects.nonNull(buttons)) {
            jsonObject.put("buttons", queueStatusResponse.getButtons());
        } else {
            jsonObject.put("buttons", new JSONArray());
        }
        JSONArray links = queueStatusResponse.getLinks();
        if (Objects.nonNull(links)) {
            jsonObject.put("links", links);
        } else {
            jsonObject.put("links", new JSONArray());
        }
        return jsonObject;
    }
}
