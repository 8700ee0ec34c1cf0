/*
 * Wraps the kernel server's goal endpoints for one IDE project. Most public goal operations build
 * a small JSON body keyed by session ID and pass it to requestGoalApi, which sends a GET or POST
 * to the kernel address plus the goal base path and turns every outcome into a GoalResult instead
 * of throwing. resumeGoal instead posts a "/goal resume" text prompt to the session's asynchronous
 * prompt endpoint. getRunningSessions reads the kernel's session status map and keeps only the
 * keys whose type is not idle. The only state is the project, which supplies the directory header
 * and query value.
 */
package com.huawei.snap.chat.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /goal 子命令处理服务
 */
public class GoalService {
    private static final Logger log = LoggerFactory.getLogger(GoalService.class);

    /**
     * Shared by every POST in this class, both the goal API bodies and the resume prompt.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    // API 端点
    private static final String GOAL_API_BASE = "/cag/goal";

    // 清除 goal 的最大重试次数和退避基础间隔（ms）
    private static final int CLEAR_GOAL_MAX_ATTEMPTS = 2;
    /**
     * The backoff is multiplied by the attempt number. With 2 attempts there is a single sleep of
     * 1000 ms, between the first and second try, and no sleep after the last one.
     */
    private static final long CLEAR_GOAL_RETRY_BACKOFF_MS = 1000;

    /**
     * Used only to derive the project path sent as the x-opencode-directory header or the
     * directory query parameter.
     */
    private final Project project;

    public GoalService(Project project) {
        this.project = project;
    }

    /**
     * goal 操作结果
     */
    public static class GoalResult {
        private final boolean success;
        private final String error;
        private final Object data;

        /**
         * Only the two factories below call this, so a success always has a null error and a
         * failure always has null data.
         */
        private GoalResult(boolean success, String error, Object data) {
            this.success = success;
            this.error = error;
            this.data = data;
        }

        public static GoalResult success(Object data) {
            return new GoalResult(true, null, data);
        }

        public static GoalResult failure(String error) {
            return new GoalResult(false, error, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }

        public Object getData() {
            return data;
        }

        /**
         * 将 data 转为 JSON 字符串
         */
        public String getDataAsJsonString() {
            // Null stays null and a String is returned unchanged, which covers a raw body that
            // requestGoalApi could not parse. Any other value, such as a parsed JSONObject, is
            // serialized with fastjson.
            if (data == null) return null;
            if (data instanceof String) return (String) data;
            return JSON.toJSONString(data);
        }
    }

    /**
     * 创建 goal
     * @param sessionId 会话 ID
     * @param objective 任务目标
     * @param tokenBudget token 预算
     */
    public GoalResult setGoal(String sessionId, String objective, Integer tokenBudget) {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);
        body.put("objective", objective);
        // A null budget leaves the key out of the body entirely rather than sending an explicit
        // null.
        if (tokenBudget != null) {
            body.put("tokenBudget", tokenBudget);
        }
        return requestGoalApi("/create", "POST", body);
    }

    /**
     * 获取 goal 状态
     */
    public GoalResult getGoalStatus(String sessionId) {
        String encodedSessionId;
        try {
            // The session ID becomes a path segment, so it is URL-encoded; for example a space
            // turns into "+". If encoding throws, the raw ID is used as is.
            encodedSessionId = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            encodedSessionId = sessionId;
        }
        // This is the only GET the service sends, so it is the only goal call for which
        // requestGoalApi adds the Authorization header.
        return requestGoalApi("/" + encodedSessionId, "GET", null);
    }

    /**
     * 暂停 goal
     */
    public GoalResult pauseGoal(String sessionId) {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);
        return requestGoalApi("/pause", "POST", body);
    }

    /**
     * 恢复 goal
     * 通过发送 /goal resume 消息来恢复 goal。
     * @param sessionId 会话 ID
     * @return 操作结果
     */
    public GoalResult resumeGoal(String sessionId) {
        // Unlike the other goal calls, this method checks that the kernel address exists before
        // building the URL and fails early if it does not.
        String kernelAddress = OkHttpUtil.getKernelServerAddress();
        if (kernelAddress == null || kernelAddress.isEmpty()) {
            log.error("[Goal] resumeGoal: kernel server not ready, address is empty");
            return GoalResult.failure("Kernel server not ready");
        }
        String directory = OkHttpUtil.getEncodeProjectPath(project);
        String url = kernelAddress + "/session/" + sessionId + "/prompt_async?directory=" + directory;

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            // Builds the body {"parts":[{"type":"text","text":"/goal resume"}]}, which the session
            // handles as a normal prompt.
            JSONObject body = new JSONObject();
            JSONArray parts = new JSONArray();
            JSONObject textPart = new JSONObject();
            textPart.put("type", "text");
            textPart.put("text", "/goal resume");
            parts.add(textPart);
            body.put("parts", parts);

            RequestBody requestBody = RequestBody.create(
                    JSON_MEDIA_TYPE,
                    body.toJSONString()
            );

            // The pair holds the status code first and the body second; here only the code is
            // checked.
            Pair<Integer, String> response = OkHttpUtil.postWithCode(url, headers, requestBody);
            if (response == null) {
                log.error("[Goal] resumeGoal returned null response");
                return GoalResult.failure("HTTP request returned null response");
            }

            int statusCode = response.getFirst();
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                String errorMsg = "Failed to send /goal resume: HTTP " + statusCode;
                log.error("[Goal] resumeGoal failed: {}", errorMsg);
                return GoalResult.failure(errorMsg);
            }

            log.info("[Goal] resumeGoal: sent /goal resume message for session {}", sessionId);
            // Success carries no data because the response body is not read.
            return GoalResult.success(null);
        } catch (Exception e) {
            // Falls back to the exception's string form when getMessage is null, so the failure
            // never carries a null error.
            String errorMsg = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
            log.error("[Goal] resumeGoal error: {}", errorMsg);
            return GoalResult.failure(errorMsg);
        }
    }

    /**
     * 清除 goal（带重试机制）
     * @param sessionId 会话 ID
     * @return 操作结果
     */
    public GoalResult clearGoal(String sessionId) {
        GoalResult lastResult = null;
        // Example: attempt 1 fails, the thread sleeps 1000 ms, and attempt 2 runs. If attempt 2
        // also fails, the loop ends and returns that second failure. The first success is returned
        // at once.
        for (int attempt = 1; attempt <= CLEAR_GOAL_MAX_ATTEMPTS; attempt++) {
            JSONObject body = new JSONObject();
            body.put("sessionId", sessionId);
            lastResult = requestGoalApi("/clear", "POST", body);
            if (lastResult.isSuccess()) {
                return lastResult;
            }
            if (attempt < CLEAR_GOAL_MAX_ATTEMPTS) {
                log.warn("[Goal] clearGoal attempt {} failed, retrying...", attempt);
                try {
                    // Blocks the calling thread for the backoff, so callers should not invoke
                    // clearGoal on a thread that must stay responsive.
                    Thread.sleep(CLEAR_GOAL_RETRY_BACKOFF_MS * attempt);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without further attempts, returning
                    // the failed result from the attempt that just ran.
                    Thread.currentThread().interrupt();
                    return lastResult;
                }
            }
        }
        log.warn("[Goal] clearGoal failed after {} attempts for session {}", CLEAR_GOAL_MAX_ATTEMPTS, sessionId);
        // Never null, because the loop body runs at least once.
        return lastResult;
    }

    /**
     * 标记 goal 完成
     */
    public GoalResult completeGoal(String sessionId) {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);
        return requestGoalApi("/complete", "POST", body);
    }

    /**
     * 修改 goal 目标
     */
    public GoalResult modifyGoal(String sessionId, String objective) {
        JSONObject body = new JSONObject();
        body.put("sessionId", sessionId);
        body.put("objective", objective);
        return requestGoalApi("/modify", "POST", body);
    }

    /**
     * 获取所有运行中的 session
     * 调用 /session/status 接口，返回状态不是 idle 的 sessionId 列表。
     * @return 运行中的 sessionId 列表，失败时返回空列表
     */
    public List<String> getRunningSessions() {
        String directory = OkHttpUtil.getEncodeProjectPath(project);
        // The directory goes both into the query string here and into the header below.
        String url = OkHttpUtil.getKernelServerAddress() + "/session/status?directory=" + directory;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
            headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());

            Pair<Integer, String> response = OkHttpUtil.getWithCode(url, headers, null);
            if (response == null) {
                log.warn("[Goal] getRunningSessions returned null response");
                return Collections.emptyList();
            }

            int statusCode = response.getFirst();
            String respBody = response.getSecond();
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                log.warn("[Goal] getRunningSessions failed: HTTP {}", statusCode);
                return Collections.emptyList();
            }

            // The body is expected to be an object keyed by session ID whose values hold a "type"
            // field.
            JSONObject statusMap = JSON.parseObject(respBody);
            if (statusMap == null || statusMap.isEmpty()) {
                return Collections.emptyList();
            }

            List<String> runningSessions = new ArrayList<>();
            // Example: {"a":{"type":"busy"},"b":{"type":"idle"},"c":{}} yields ["a"]. The idle
            // entry is dropped, and so is any entry whose type is missing.
            for (String key : statusMap.keySet()) {
                JSONObject sessionInfo = statusMap.getJSONObject(key);
                if (sessionInfo != null) {
                    String type = sessionInfo.getString("type");
                    if (type != null && !"idle".equals(type)) {
                        runningSessions.add(key);
                    }
                }
            }
            log.info("[Goal] getRunningSessions: {} active sessions", runningSessions.size());
            return runningSessions;
        } catch (Exception e) {
            log.error("[Goal] getRunningSessions error: {}", e.getMessage());
            // Every failure path returns an empty list, so callers cannot tell "nothing running"
            // apart from "request failed".
            return Collections.emptyList();
        }
    }

    /**
     * Shared transport for the goal endpoints. It takes a path relative to the goal base and a
     * method name, where anything other than "GET" is sent as a POST. It returns failure for a
     * null response, a non-accepted status or any exception, and otherwise returns success with
     * the parsed body.
     */
    private GoalResult requestGoalApi(String path, String method, JSONObject body) {
        String kernelAddress = OkHttpUtil.getKernelServerAddress();
        String url = kernelAddress + GOAL_API_BASE + path;

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));

            Pair<Integer, String> response;
            // GET requests carry the Authorization header, while POST requests carry a JSON
            // Content-Type instead.
            if ("GET".equals(method)) {
                headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());
                response = OkHttpUtil.getWithCode(url, headers, null);
            } else {
                RequestBody requestBody = RequestBody.create(
                        JSON_MEDIA_TYPE,
                        body != null ? body.toJSONString() : "{}"
                );
                headers.put("Content-Type", "application/json");
                response = OkHttpUtil.postWithCode(url, headers, requestBody);
            }

            if (response == null) {
                log.error("[Goal] {} {} returned null response", method, path);
                return GoalResult.failure("HTTP request returned null response");
            }

            int statusCode = response.getFirst();
            String respBody = response.getSecond();

            // The server's own "error" field replaces the generic message when present. For
            // example, HTTP 404 with {"error":"goal not found"} yields failure("goal not found").
            // If the body is not JSON, the generic "Kernel goal API POST /clear failed: HTTP 404"
            // style message is kept.
            if (!OkHttpUtil.checkResponseCode(statusCode)) {
                String errorMsg = "Kernel goal API " + method + " " + path + " failed: HTTP " + statusCode;
                try {
                    JSONObject errJson = JSON.parseObject(respBody);
                    if (errJson != null && errJson.containsKey("error")) {
                        errorMsg = errJson.getString("error");
                    }
                } catch (Exception ignored) {
                }
                log.error("[Goal] {} {} failed: {}", method, path, errorMsg);
                return GoalResult.failure(errorMsg);
            }

            Object data = null;
            try {
                // fastjson may return a JSONObject, a JSONArray or a scalar here. A body that
                // cannot be parsed is kept as the raw string, so the call still succeeds.
                data = JSON.parse(respBody);
            } catch (Exception parseEx) {
                log.warn("[Goal] Failed to parse response body as JSON: {}", parseEx.getMessage());
                data = respBody;
            }

            return GoalResult.success(data);
        } catch (Exception e) {
            String errorMsg = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
            log.error("[Goal] {} {} error: {}", method, path, errorMsg);
            return GoalResult.failure(errorMsg);
        }
    }
}
