/*
 * Lists the code-inspection categories, pairing each with a numeric code and a Chinese
 * description. ALL has code 0, and OTHER jumps to 99 instead of continuing the sequence.
 */
package com.huawei.snap.chat.model;

/**
 * 代码检视类型枚举类
 */
public enum InspectionTypeEnum {
    ALL(0, "所有类型"),
    NEW_CLASS(1, "new Class类型"),
    METHOD_CALL(2, "方法调用类型"),
    IF_STATEMENT(3, "if语句类型"),
    DECLARATION_STATEMENT(4, "声明语句类型"),
    OTHER(99, "其他代码类型"),;

    /**
     * The code is not the ordinal: OTHER has ordinal 5 but code 99, so store and compare getCode()
     * rather than ordinal().
     */
    private int code;
    private String description;

    InspectionTypeEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }


}
