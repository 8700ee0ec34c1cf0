/*
 * Sends events, keyed by an event type, from a running tool to the page, with either map or string
 * data.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.Map;

/**
 * 工具执行过程中向页面发送事件
 */
public interface ToolEventCallback {
    void sendEvent(String eventType, Map<String, Object> data);

    void sendEvent(String eventType, String data);
}
