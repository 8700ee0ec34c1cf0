/*
 * Forwards tool execution events to the project's chat view: both sendEvent overloads wrap the
 * event type and payload in a JSON object with "type" and "value" keys and send its text through
 * the project's ChatMessageManager. Send failures are logged and swallowed, so a tool never sees
 * an exception from reporting progress. A static helper builds the same message shape as a string
 * without sending it.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ToolEventCallback}.
 * Used for sending tool execution events to webview.
 */
public class DefaultToolEventCallback implements ToolEventCallback {
    
    private static final Logger log = LoggerFactory.getLogger(DefaultToolEventCallback.class);
    
    private final Project project;
    
    public DefaultToolEventCallback(@NotNull Project project) {
        this.project = project;
    }
    
    @Override
    public void sendEvent(@NotNull String eventType, @NotNull Map<String, Object> data) {
        sendMsg(eventType,data);
    }

    @Override
    public void sendEvent(String eventType, String data){
        sendMsg(eventType,data);
    }

    private void sendMsg(String eventType, Object data){
        try {
            JSONObject message = new JSONObject();
            message.put("type", eventType);
            // The payload is nested as given, so a Map becomes a JSON object and a String stays a
            // quoted JSON string rather than parsed JSON.
            message.put("value", data);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(message), false, false);
        } catch (Exception e) {
            log.error("Failed to send event to webview: {}", e.getMessage());
        }
    }

    
    /**
     * Build a JSON message for webview.
     */
    public static String buildResponseMessage(String type, Object value) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("value", value);

        return jsonObject.toJSONString();
    }
}
