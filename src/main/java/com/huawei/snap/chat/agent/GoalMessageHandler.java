/*
 * Turns goal requests from the chat frontend into calls on GoalService and reports the outcome
 * back through ChatMessageManager as JSON messages. Each handler parses the raw message value as a
 * JSON object for a "sessionId" (and sometimes more fields). It builds a fresh GoalService for the
 * call and sends the result with sendGoalResponse, or a failure carrying the exception message.
 * Set and get reply with RETURN_GOAL_STATUS, while pause, resume, clear, complete and modify reply
 * with GOAL_STATUS_UPDATE. Goal-guide visibility is kept in a flag of CodeElfPersistentState
 * rather than in GoalService.
 */
package com.huawei.snap.chat.agent;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles goal-related messages (set/get/pause/resume/clear/
 * complete/modify/guide-status).
 * Most handlers run on a pooled thread, call GoalService, and send the
 * response to the frontend via ChatMessageManager.
 */
public class GoalMessageHandler {
    private static final Logger log = LoggerFactory.getLogger(GoalMessageHandler.class);

    /**
     * Plugin version, compared after any "-" suffix is cut off, for which the goal guide may be
     * shown; for every other version the guide reports as dismissed.
     */
    private static final String GOAL_GUIDE_VERSION = "26.10.0";

    private final Project project;
    private final ChatMessageManager chatMessageManager;

    public GoalMessageHandler(Project project, ChatMessageManager chatMessageManager) {
        this.project = project;
        this.chatMessageManager = chatMessageManager;
    }

    /**
     * Handles a set-goal message
     */
    public void handleSetGoal(String messageValue) {
        // Work runs on the application's pooled executor, so the caller returns before GoalService
        // is reached, and the only answer the frontend gets is the message sent from inside the
        // task.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");
                String objective = params.getString("objective");
                // getInteger yields null when tokenBudget is absent, and that null is handed to
                // setGoal as is.
                Integer tokenBudget = params.getInteger("tokenBudget");

                // A new GoalService is built per request; the handler keeps no service instance
                // between calls.
                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.setGoal(sessionId, objective, tokenBudget);
                sendGoalResponse(ChatMessagePostType.RETURN_GOAL_STATUS, res, sessionId);
            } catch (Exception e) {
                // Parse errors land here too; sessionIdFromValue re-parses the raw value and gives
                // null if that also fails, so the failure reply may carry no sessionId.
                log.error("[Goal] setGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.RETURN_GOAL_STATUS,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a get-goal-status message
     */
    public void handleGetGoalStatus(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");

                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.getGoalStatus(sessionId);
                // The status reply goes out before the auto-pause check, so the frontend sees the
                // status as read here, not the state after any pause done below.
                sendGoalResponse(ChatMessagePostType.RETURN_GOAL_STATUS, res, sessionId);

                // Auto-pause active goal when session is idle
                if (res.isSuccess() && res.getData() != null && sessionId != null) {
                    String goalStatus = null;
                    if (res.getData() instanceof JSONObject) {
                        goalStatus = ((JSONObject) res.getData()).getString("status");
                    }
                    if ("active".equals(goalStatus)) {
                        // This inner try keeps an auto-pause error from reaching the outer catch,
                        // which would send a second, failure reply after the success already sent.
                        try {
                            // Check if session is currently running
                            List<String> runningSessions = goalService.getRunningSessions();
                            boolean isSessionIdle = !runningSessions.contains(sessionId);
                            if (isSessionIdle) {
                                // Re-check goal status before pausing
                                GoalService.GoalResult recheckRes = goalService.getGoalStatus(sessionId);
                                String recheckStatus = null;
                                if (recheckRes.isSuccess() && recheckRes.getData() instanceof JSONObject) {
                                    recheckStatus = ((JSONObject) recheckRes.getData()).getString("status");
                                }
                                if ("active".equals(recheckStatus)) {
                                    log.info("[Goal] Auto-pause: goal is active but session {} is idle, pausing goal", sessionId);
                                    // The pause result is neither checked nor sent to the
                                    // frontend; only the log line above records the pause.
                                    goalService.pauseGoal(sessionId);
                                } else {
                                    log.info("[Goal] Auto-pause skipped: goal status changed to {} for session {}", recheckStatus, sessionId);
                                }
                            }
                        } catch (Exception autoPauseError) {
                            log.error("[Goal] Auto-pause failed for session {}: {}", sessionId, autoPauseError.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                log.error("[Goal] getGoalStatus error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.RETURN_GOAL_STATUS,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a pause-goal message
     */
    public void handlePauseGoal(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");

                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.pauseGoal(sessionId);
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE, res, sessionId);
            } catch (Exception e) {
                log.error("[Goal] pauseGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a resume-goal message
     */
    public void handleResumeGoal(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");

                // A missing or empty sessionId is rejected before any GoalService call, and the
                // failure reply carries a null sessionId.
                if (sessionId == null || sessionId.isEmpty()) {
                    sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                            GoalService.GoalResult.failure("Missing sessionId"), null);
                    return;
                }

                GoalService goalService = new GoalService(project);

                // Check goal status before resuming
                GoalService.GoalResult checkRes = goalService.getGoalStatus(sessionId);
                // A failed status lookup or a goal with no data ends here; the lookup's own error
                // is passed on when present, else "Goal not found".
                if (!checkRes.isSuccess() || checkRes.getData() == null) {
                    sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                            GoalService.GoalResult.failure(checkRes.getError() != null
                                    ? checkRes.getError() : "Goal not found"), sessionId);
                    return;
                }

                // A goal that is complete or budget-limited cannot be resumed
                String goalStatus = null;
                Object data = checkRes.getData();
                if (data instanceof JSONObject) {
                    goalStatus = ((JSONObject) data).getString("status");
                }
                // Only these two statuses block a resume; any other value, including null or an
                // unrecognised string, goes on to resumeGoal.
                if ("complete".equals(goalStatus) || "budget_limited".equals(goalStatus)) {
                    sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                            GoalService.GoalResult.failure("Cannot resume: goal is " + goalStatus + ", not paused."), sessionId);
                    return;
                }

                // 'active' or 'paused' → allowed to proceed with resume
                GoalService.GoalResult res = goalService.resumeGoal(sessionId);
                // Only a failed resume is answered here; a successful resume sends no message from
                // this handler.
                if (!res.isSuccess()) {
                    sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE, res, sessionId);
                }
            } catch (Exception e) {
                log.error("[Goal] resumeGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a clear-goal message
     */
    public void handleClearGoal(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");

                log.info("[Goal] clearGoal handler called, sessionId: {}", sessionId);

                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.clearGoal(sessionId);

                // 明确发送清除状态（goal设置为null）
                JSONObject response = new JSONObject();
                response.put("type", ChatMessagePostType.GOAL_STATUS_UPDATE.getType());
                JSONObject value = new JSONObject();
                value.put("sessionId", sessionId);
                value.put("goal", null);  // 明确置空
                response.put("value", value);
                response.put("success", res.isSuccess());
                if (res.getError() != null) {
                    response.put("error", res.getError());
                }

                // WriteMapNullValue keeps "goal": null in the JSON text; fastjson leaves out
                // null-valued entries by default.
                chatMessageManager.sendChatMessage(
                        JSON.toJSONString(response, SerializerFeature.WriteMapNullValue),
                        false, false);
            } catch (Exception e) {
                log.error("[Goal] clearGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a complete-goal message
     */
    public void handleCompleteGoal(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");

                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.completeGoal(sessionId);
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE, res, sessionId);
            } catch (Exception e) {
                log.error("[Goal] completeGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a modify-goal message
     */
    public void handleModifyGoal(String messageValue) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                JSONObject params = JSONObject.parseObject(messageValue);
                String sessionId = params.getString("sessionId");
                String objective = params.getString("objective");

                GoalService goalService = new GoalService(project);
                GoalService.GoalResult res = goalService.modifyGoal(sessionId, objective);
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE, res, sessionId);
            } catch (Exception e) {
                log.error("[Goal] modifyGoal error: {}", e.getMessage());
                sendGoalResponse(ChatMessagePostType.GOAL_STATUS_UPDATE,
                        GoalService.GoalResult.failure(e.getMessage()),
                        sessionIdFromValue(messageValue));
            }
        });
    }

    /**
     * Handles a get-goal-guide-status message
     */
    public void handleGetGoalGuideStatus() {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Check version: only show guide for 26.10.0
                String currentVersion = PluginInfoUtils.getPluginVersion();
                // Strip suffix after "-" if present (e.g. "26.10.0-241.1" -> "26.10.0")
                String versionCore = currentVersion.contains("-")
                        ? currentVersion.substring(0, currentVersion.indexOf("-"))
                        : currentVersion;
                boolean versionMatched = GOAL_GUIDE_VERSION.equals(versionCore);

                boolean guideDismissed = CodeElfPersistentState.getInstance().goalGuideDismissed;
                // If version doesn't match, always return true (dismissed) -> not show guide
                boolean dismissed = versionMatched ? guideDismissed : true;

                JSONObject response = new JSONObject();
                response.put("type", ChatMessagePostType.RETURN_GOAL_GUIDE_STATUS.getType());
                response.put("value", dismissed);

                chatMessageManager.sendChatMessage(
                        JSON.toJSONString(response, SerializerFeature.WriteMapNullValue),
                        false, false);
            } catch (Exception e) {
                // Errors are only logged and no reply is sent, e.g. when getPluginVersion returns
                // null and contains throws.
                log.error("[Goal] getGoalGuideStatus error: {}", e.getMessage());
            }
        });
    }

    /**
     * Handles a set-goal-guide-status message
     */
    public void handleSetGoalGuideStatus(String messageValue) {
        // Runs on the caller's thread, unlike the other handlers. parseBoolean does not throw:
        // only "true" in any letter case gives true, and anything else, including null, stores
        // false.
        try {
            boolean dismissed = Boolean.parseBoolean(messageValue);
            CodeElfPersistentState.getInstance().goalGuideDismissed = dismissed;
        } catch (Exception e) {
            log.error("[Goal] setGoalGuideStatus error: {}", e.getMessage());
        }
    }

    /**
     * Send goal response to the frontend with standardized format
     */
    private void sendGoalResponse(ChatMessagePostType postType, GoalService.GoalResult res, String sessionId) {
        // Sends one of two value shapes: RETURN_GOAL_STATUS carries {sessionId, goal}, and every
        // other type carries {sessionId, status, goal}, with status read from the goal's own
        // "status" field. "error" is added only when the result has one. toJSONString runs without
        // WriteMapNullValue, so entries set to null here are left out of the sent text. For
        // example, a failed pause goes out as {type, success: false, error, value: {sessionId}}.
        JSONObject response = new JSONObject();
        response.put("type", postType.getType());
        response.put("success", res.isSuccess());
        if (res.getError() != null) {
            response.put("error", res.getError());
        }
        if (ChatMessagePostType.RETURN_GOAL_STATUS == postType) {
            JSONObject value = new JSONObject();
            value.put("sessionId", sessionId);
            // Goal data is dropped whenever the result is a failure, even if the result also
            // carries data.
            if (res.isSuccess() && res.getData() != null) {
                value.put("goal", res.getData());
            } else {
                value.put("goal", null);
            }
            response.put("value", value);
        } else {
            JSONObject value = new JSONObject();
            value.put("sessionId", sessionId);
            if (res.isSuccess() && res.getData() != null) {
                Object data = res.getData();
                // Only a JSONObject goal yields a status; data of any other type is forwarded as
                // the goal with status null, which then does not appear in the output.
                if (data instanceof JSONObject) {
                    JSONObject goalData = (JSONObject) data;
                    value.put("status", goalData.getString("status"));
                    value.put("goal", goalData);
                } else {
                    value.put("status", null);
                    value.put("goal", data);
                }
            } else {
                value.put("status", null);
                value.put("goal", null);
            }
            response.put("value", value);
        }
        chatMessageManager.sendChatMessage(response.toJSONString(), false, false);
    }

    /**
     * Extract sessionId from raw message value JSON (best-effort, for error responses)
     */
    private String sessionIdFromValue(String messageValue) {
        // Any exception, such as from text that is not a JSON object, yields null, so an error
        // reply can always be built.
        try {
            JSONObject params = JSONObject.parseObject(messageValue);
            return params.getString("sessionId");
        } catch (Exception e) {
            return null;
        }
    }
}
