package com.huawei.snap.chat.ux.enums;

/**
 * 自定义组件枚举
 */

public enum CreateViewModelType {
    /**
     * 列表
     */

    VIEW_TYPE_LIST,

    /**
     * 一级列表内组件
     */

    VIEW_TYPE_ROOT,

    /**
     * 多层级列表内组件
     */

    VIEW_TYPE_MID,

    /**
     * 多层级列表最底层组件
     */

    VIEW_TYPE_LAST
}
