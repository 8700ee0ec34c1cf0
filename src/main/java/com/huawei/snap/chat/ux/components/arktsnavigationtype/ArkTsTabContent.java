/*
 * Holds the data of a tab content node named TabContent: a TabBar, null until set, and a Font that
 * starts as a new default instance. Both can be replaced through their setters.
 */
package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.styles.Font;

/**
 * 用途: 该组件为TabContent组件类
 */
class ArkTsTabContent extends ComponentFactory {
    private TabBar tabBar;
    private Font font = new Font();

    public ArkTsTabContent() {
        setName("TabContent");
    }

    /**
     * 获取TabBar组件数据内容
     *
     * @return TabBar组件
     */
    public TabBar getTabBar() {
        return tabBar;
    }

    /**
     * 获取Font组件数据内容
     *
     * @return Font组件
     */
    public Font getFont() {
        return font;
    }

    public void setTabBar(TabBar tabBar) {
        this.tabBar = tabBar;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
