/*
 * Maps each field of a CV detection record to its fixed index, zero through six, which getValue
 * returns.
 */
package com.huawei.snap.chat.ux.cvmodel;

/**
 * cv信息枚举
 */

public enum CvInformation {
    TYPE(0),
    X(1),
    Y(2),
    WIDTH(3),
    HEIGHT(4),
    PROPERTION(5),
    ID(6);

    /**
     * value属性
     */

    private final int value;

    CvInformation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
