/*
 * Turns the five goal.* event types into chat messages: doHandle reads the type and properties,
 * builds a value object for each type, wraps it as {success:true, type, value} and sends it
 * through the chat message manager with nulls preserved. A deleted goal reuses the status-update
 * post type with goal set to null, and an unexpected type is logged and dropped without sending.
 * Failures while building or sending are caught and logged here, so they do not reach the base
 * class and handle still reports success.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for Goal SSE events.
 * Maps goal events to chat message post types:
 * - goal.created -> RETURN_GOAL_STATUS
 * - goal.status.updated -> GOAL_STATUS_UPDATE
 * - goal.evaluation.result -> GOAL_EVALUATION_RESULT
 * - goal.deleted -> GOAL_STATUS_UPDATE (with goal=null)
 * - goal.token.updated -> GOAL_TOKEN_USAGE
 */
public class GoalSseEventHandler extends SessionEventHandler {

    private static final Logger log = LoggerFactory.getLogger(GoalSseEventHandler.class);

    // Goal event types
    private static final String EVENT_GOAL_CREATED = "goal.created";
    /**
     * These constants drive the switch, while getEventType lists the same strings literally for
     * registration, so a new goal event needs both an entry there and a case here.
     */
    private static final String EVENT_GOAL_STATUS_UPDATED = "goal.status.updated";
    private static final String EVENT_GOAL_EVALUATION_RESULT = "goal.evaluation.result";
    private static final String EVENT_GOAL_DELETED = "goal.deleted";
    private static final String EVENT_GOAL_TOKEN_UPDATED = "goal.token.updated";

    public GoalSseEventHandler() {
    }

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        // The type is read from the event itself rather than from the factory key. A type
        // differing only in case from the registered keys therefore reaches the default branch,
        // and a missing type makes the switch throw NullPointerException, which the catch below
        // logs.
        String eventType = jsonRes.getString("type");
        JSONObject properties = jsonRes.getJSONObject("properties");
        // Substituting an empty object makes every lookup below return null instead of throwing;
        // the messages then carry null fields.
        if (properties == null) {
            properties = new JSONObject();
        }

        log.info("[GoalSse] Received goal event: {}", eventType);

        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("success", true);

            switch (eventType) {
                case EVENT_GOAL_CREATED:
                    // Pass goal directly as-is without transformation
                    Object goal = properties.get("goal");
                    String sessionId = properties.getString("sessionId");
                    // Only goal.created turns a missing sessionId into an empty string; the other
                    // branches forward null, which is serialized as a null field.
                    if (sessionId == null) {
                        sessionId = "";
                    }
                    JSONObject value1 = new JSONObject();
                    value1.put("goal", goal);
                    value1.put("sessionId", sessionId);
                    responseJson.put("type", ChatMessagePostType.RETURN_GOAL_STATUS.getType());
                    responseJson.put("value", value1);
                    break;

                case EVENT_GOAL_STATUS_UPDATED:
                    JSONObject value2 = new JSONObject();
                    value2.put("sessionId", properties.getString("sessionId"));
                    value2.put("status", properties.getString("status"));
                    // Pass goal directly as-is without transformation
                    Object goal2 = properties.get("goal");
                    value2.put("goal", goal2);
                    responseJson.put("type", ChatMessagePostType.GOAL_STATUS_UPDATE.getType());
                    responseJson.put("value", value2);
                    break;

                case EVENT_GOAL_EVALUATION_RESULT:
                    JSONObject value3 = new JSONObject();
                    value3.put("sessionId", properties.getString("sessionId"));
                    // evaluation: pass directly as-is
                    value3.put("evaluation", properties.get("evaluation"));
                    // Pass goal directly as-is without transformation
                    Object goal3 = properties.get("goal");
                    value3.put("goal", goal3);
                    responseJson.put("type", ChatMessagePostType.GOAL_EVALUATION_RESULT.getType());
                    responseJson.put("value", value3);
                    break;

                case EVENT_GOAL_DELETED:
                    JSONObject value4 = new JSONObject();
                    value4.put("sessionId", properties.getString("sessionId"));
                    // For goal.deleted with sessionId "s1", this yields
                    // {"success":true,"type":<GOAL_STATUS_UPDATE
                    // type>,"value":{"sessionId":"s1","goal":null}}.
                    value4.put("goal", null);
                    responseJson.put("type", ChatMessagePostType.GOAL_STATUS_UPDATE.getType());
                    responseJson.put("value", value4);
                    break;

                case EVENT_GOAL_TOKEN_UPDATED:
                    JSONObject value5 = new JSONObject();
                    value5.put("sessionId", properties.getString("sessionId"));
                    value5.put("tokenUsage", properties.get("tokenUsage"));
                    value5.put("tokenBudget", properties.get("tokenBudget"));
                    // Pass goal directly as-is without transformation
                    Object goal5 = properties.get("goal");
                    value5.put("goal", goal5);
                    responseJson.put("type", ChatMessagePostType.GOAL_TOKEN_USAGE.getType());
                    responseJson.put("value", value5);
                    break;

                default:
                    log.warn("[GoalSse] Unknown goal event type: {}", eventType);
                    // Returning instead of breaking skips the send below, so no message goes out
                    // for an unrecognized type.
                    return;
            }

            // Null values are kept so that a deleted goal is sent as goal=null
            chatMessageManager.sendChatMessage(
                    JSON.toJSONString(responseJson, SerializerFeature.WriteMapNullValue),
                    false,
                    false
            );
        } catch (Exception e) {
            log.error("[GoalSse] Failed to forward goal event {}: {}", eventType, e.getMessage(), e);
        }
    }

    @Override
    public Set<String> getEventType() {
        // Set.of returns an immutable set, and the factory registers this one instance under each
        // of the five keys.
        return Set.of(
                "goal.created",
                "goal.status.updated",
                "goal.evaluation.result",
                "goal.deleted",
                "goal.token.updated"
        );
    }
}
