/*
 * Lists the two answers to a tool-run confirmation, each tied to the lowercase text that getStatus
 * returns.
 */
package com.huawei.snap.chat.model;

/**
 * 工具执行的确认状态
 */
public enum StatusEnum {
    APPROVE("approve"),
    REJECT("reject");

    private final String status;

    StatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
