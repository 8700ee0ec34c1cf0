/*
 * The two operation outcomes, each exposing its lowercase name string, success or error, through
 * getName.
 */
package com.huawei.snap.chat.model;

/**
 * 操作状态
 */
public enum OperateStatusEnum {
    SUCCESS("success"),
    ERROR("error");

    private String name;

    OperateStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
