package com.huawei.snap.dotting.model;

/**
 * Outcome of a code generation as reported to the code agent: getType is the rating sent, getCode
 * the code of the task event.
 */
public enum CodeDottingStatusType {

    /**
     * Several constants share one type string, so map back from getCode, never from getType.
     */
    FULLY_ACCEPT(0, "FULLY_ACCEPT"),

    PARTIAL_ACCEPT(1, "PARTIAL_ACCEPT"),

    /**
     * Has the same rating as PARTIAL_ACCEPT; only the code keeps the two apart, as with the IGNORE
     * and CANCEL pairs.
     */
    PARTIAL_ACCEPT_GENERATED(2, "PARTIAL_ACCEPT"),

    INGNOR_GENERATING(3, "IGNORE"),

    INGNOR_GENERATED(4, "IGNORE"),

    CANCEL_GENERATING(5, "CANCEL"),

    CANCEL_GENERATED(6, "CANCEL"),

    EXCEPTION(7, "EXCEPTION");

    private final int code;

    private final String type;

    CodeDottingStatusType(int code, String type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
