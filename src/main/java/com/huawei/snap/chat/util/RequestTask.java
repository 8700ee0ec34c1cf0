/*
 * Two request task kinds, each tied to a string type returned by getType.
 */
package com.huawei.snap.chat.util;

public enum RequestTask {

    PARSE_CHAT_ID("parseChatId"),
    CHAT_REQUEST("chatRequest");

    private final String type;

    RequestTask(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
