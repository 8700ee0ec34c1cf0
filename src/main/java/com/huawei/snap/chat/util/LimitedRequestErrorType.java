/*
 * Lists the kinds of model rate limit: request count or token count per minute, hour, six hours or
 * day.
 */
package com.huawei.snap.chat.util;

public enum LimitedRequestErrorType {
    // 每分钟请求数量限制大模型请求
    RPM("RPM"),
     // 每小时请求数量限制大模型请求
    RPH("RPH"),
     // 每6小时请求数量限制大模型请求
    RP6H("RP6H"),
     // 每天请求数量限制大模型请求
    RPD("RPD"),
    // 每分钟token数量限制大模型请求
    TPM("TPM"),
     // 每小时token数量限制大模型请求
    TPH("TPH"),
    // 每6小时token数量限制大模型请求
    TP6H("TP6H"),
     // 每天token数量限制大模型请求
    TPD("TPD");

    /**
     * Each type string is identical to its constant's name.
     */
    private final String type;

    LimitedRequestErrorType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
