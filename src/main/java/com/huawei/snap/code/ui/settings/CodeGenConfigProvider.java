/*
 * Registers the code-generation settings page: it always allows creation and builds a new page for
 * each request.
 */
package com.huawei.snap.code.ui.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

/**
 * 代码生成配置页面处理器
 */
public class CodeGenConfigProvider extends ConfigurableProvider {
    /**
     * 判断页面是否可创建
     *
     * @return boolean
     */
    @Override
    public boolean canCreateConfigurable() {
        return true;
    }

    /**
     * 创建页面
     *
     * @return Configurable
     */
    @Nullable
    @Override
    public Configurable createConfigurable() {
        return new CodeGenConfigurable();
    }
}
