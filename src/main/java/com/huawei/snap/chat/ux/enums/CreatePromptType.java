package com.huawei.snap.chat.ux.enums;

/**
 * pixso交互稿生成提示词类型枚举
 */

public enum CreatePromptType {
    /**
     * 页面类
     */

    PAGE,

    /**
     * 自定义组件类
     */

    CLASS,

    /**
     * 类属性
     */

    PROPERTY,

    /**
     * 函数
     */

    FUNCTION,

    /**
     * 组件内函数
     */

    IN_FUNCTION,

    /**
     * 代码
     */

    CODE
}
