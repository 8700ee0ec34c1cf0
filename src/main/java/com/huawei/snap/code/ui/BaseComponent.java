package com.huawei.snap.code.ui;

import java.awt.Component;

/**
 * 布局面板通用方法定义接口
 *
 */
public interface BaseComponent {
    /**
     * 获取此面板首选宽度
     *
     * @return 此面板首选宽度
     */
    int getPreferredWidth();

    /**
     * 获取此面板首选高度
     *
     * @return 此面板首选高度
     */
    int getPreferredHeight();

    /**
     * 获取组件
     *
     * @return 组件
     */
    Component getComponent();
}
