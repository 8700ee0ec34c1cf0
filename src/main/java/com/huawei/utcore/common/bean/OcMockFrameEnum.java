/*
 * Numbers the mock frame choices 1 to 4 and converts between index and display value, falling back
 * to NONE in both directions.
 */
package com.huawei.utcore.common.bean;

/**
 * ocMockFrame 枚举
 *
 */
public enum OcMockFrameEnum {

    NONE(1, "None"),

    GMOCK(2, "gmock"),

    CPP_STUB(3, "cpp-stub"),

    MIX(4, "gmock+cpp-stub");

    private int index;
    private String value;

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    OcMockFrameEnum(int index, String value) {
        this.index = index;
        this.value = value;
    }

    /**
     * value must be non-null because equals is called on it; "gmock+cpp-stub" gives 4 and "GMock"
     * gives 1.
     */
    public static int getIndexByValue(String value) {
        for (OcMockFrameEnum frameEnum : OcMockFrameEnum.values()) {
            if (value.equals(frameEnum.getValue())) {
                return frameEnum.getIndex();
            }
        }
        return OcMockFrameEnum.NONE.getIndex();
    }

    /**
     * Index 3 gives "cpp-stub"; 0 or 5 gives "None".
     */
    public static String getValueByIndex(int index) {
        for (OcMockFrameEnum frameEnum : OcMockFrameEnum.values()) {
            if (index == frameEnum.getIndex()) {
                return frameEnum.getValue();
            }
        }
        return OcMockFrameEnum.NONE.getValue();
    }
}
