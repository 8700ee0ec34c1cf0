/*
 * Pairs each widget error with a numeric string code and an English message. Its one entry, code
 * 10001, reports an extension plugin that is not installed or is disabled.
 */
package com.huawei.snap.chat.model;

/**
 * 发给页面小部件的错误码
 */
public enum WidgetMessageCodeEnum {
    EXTENSION_PLUGIN_NOT_FOUND("10001", "The extension plugin is not installed or is disabled.");

    private final String code;
    private final String message;

    WidgetMessageCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
