/*
 * Names the error types sent to the page. getType returns the text sent to the page, so
 * NETWORK_ERROR gives networkError.
 */
package com.huawei.snap.chat.model;

/**
 * 发往页面的错误类型
 */
public enum WebviewResponseErrorCode {
    DEFAULT("default"),
    NETWORK_ERROR("networkError");

    private final String type;

    WebviewResponseErrorCode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
