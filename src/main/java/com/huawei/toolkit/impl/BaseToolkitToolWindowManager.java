/*
 * Deprecated singleton with no behavior; it only holds one eagerly built instance, reached through
 * getInstance.
 */
package com.huawei.toolkit.impl;

/**
 * Tool窗口管理器
 *
 */
@Deprecated
public class BaseToolkitToolWindowManager {
    private static final BaseToolkitToolWindowManager INSTANCE = new BaseToolkitToolWindowManager();

    private BaseToolkitToolWindowManager() {

    }

    public static BaseToolkitToolWindowManager getInstance() {
        return INSTANCE;
    }
}
