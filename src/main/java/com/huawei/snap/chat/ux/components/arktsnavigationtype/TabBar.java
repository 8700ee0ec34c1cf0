package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import lombok.Data;

/**
 * 页签
 */
@Data
public class TabBar {
    /**
     * 文字
     */
    private String text;

    /**
     * 图标
     */
    private String icon;
}
