/*
 * Request kinds, each with the string tag that is compared against the taskRequestType argument
 * when a chat stream is sent.
 */
package com.huawei.codeelf.common.request;

public enum ChatRequestType {
    /**
     * batch-ut request
     */
    BATCH_UT_REQUEST("BatchUtRequest"),

    /**
     * chat request
     */
    CHAT_REQUEST("ChatRequest");

    private final String type;

    ChatRequestType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
