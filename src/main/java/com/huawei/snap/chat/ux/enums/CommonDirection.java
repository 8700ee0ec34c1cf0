package com.huawei.snap.chat.ux.enums;

/**
 * 公共方向枚举
 */

public enum CommonDirection {
    /**
     * 从左到右的横向流向布局，这是一般的布局堆叠方式。
     */
    LTR,

    /**
     * 从右到左的横向流向布局，一般与“LTR”搭配使用，应用于阿拉伯、波斯等国家语言环境下。
     */
    RTL,

    /**
     * 自动模式，将自动匹配：<br>
     * 系统为中文简体、英文或繁体的情况下，使用“DirectionLTR”；<br>
     * 系统为阿拉伯、波斯等一些从右到左的国家语言的情况下，使用“DirectionRTL”
     */
    AUTO
}
