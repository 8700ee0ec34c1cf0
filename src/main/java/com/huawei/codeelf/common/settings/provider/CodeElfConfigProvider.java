/*
 * Supplies the IDE settings dialog with the plugin's settings page for the project given at
 * construction. Each call to createConfigurable builds a new CodeElfConfigurable for that project
 * instead of reusing an earlier one.
 */
package com.huawei.codeelf.common.settings.provider;

import com.huawei.codeelf.common.settings.configurable.CodeElfConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * 创建idea设置界面
 */
public class CodeElfConfigProvider extends ConfigurableProvider {
    private Project project;

    /**
     * 构造函数
     *
     * @param project 项目
     */
    public CodeElfConfigProvider(Project project) {
        this.project = project;
    }

    /**
     * 创建设置界面可配置实例
     *
     * @return 可配置对象
     */
    @Nullable
    @Override
    public Configurable createConfigurable() {
        // Always returns a fresh instance, never null, despite the Nullable annotation on the
        // override.
        return new CodeElfConfigurable(project);
    }
}
