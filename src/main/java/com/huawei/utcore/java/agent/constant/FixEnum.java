/*
 * Patch operation kinds, each carrying the lowercase string that getValue returns; these match
 * LabelValue's ADD, DELETE and REPLACE.
 */
package com.huawei.utcore.java.agent.constant;

/**
 * 定义DT-Agent 补丁类型
 */
public enum FixEnum {

    DELETE("delete"),
    ADD("add"),
    REPLACE("replace");

    private final String value;

    FixEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
