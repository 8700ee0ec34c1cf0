/*
 * Seven assertion kinds, declared as plain constants with no extra state.
 */
package com.huawei.utcore.java.bean;

/**
 * 断言枚举类
 *
 */
public enum AssertionEnum {
    /**
     * 断言枚举值
     */
    TRUE,
    FALSE,
    EQUAL,
    NULL,
    NOT_THROW,
    THROW,
    INSTANCE
}
