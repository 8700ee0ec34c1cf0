package com.huawei.snap.chat.ux.enums;

/**
 * 枚举类，用来判断当前请求来自哪里
 */

public enum InitialType {
    /**
     * 未知类型
     */

    UNKNOWN,

    /**
     * json文件
     */

    JSON_VALUE,

    /**
     * 函数参数
     */

    FUNCTION_PARAM,

    /**
     * foreach遍历项
     */

    FOREACH_ITEM
}
