/*
 * Keeps a shared registry of check-tab components in the order they were added, and hands callers
 * the live list rather than a copy. The list is copy-on-write, so iterating it never throws
 * ConcurrentModificationException while another caller adds a component.
 */
package com.huawei.codeelf.common.settings.panel.tab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 代码检测组件管理服务
 */
public class CheckTabComponentService {
    private final List<CheckTabComponent> components = new CopyOnWriteArrayList<>();

    /**
     * 添加标签组件
     *
     * @param tabComponent 标签组件
     */
    public void addComponent(CheckTabComponent tabComponent) {
        components.add(tabComponent);
    }

    /**
     * 获取标签组件
     *
     * @return 组件列表
     */
    public List<CheckTabComponent> getComponents() {
        // Returns the backing list itself, so anything a caller adds or removes through it changes
        // the registry.
        return components;
    }
}
