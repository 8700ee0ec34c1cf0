/*
 * Supplies a settings page built on BaseConfigurable for one project. Because
 * canCreateConfigurable returns false, the platform is told this page cannot be created, so
 * createConfigurable is not expected to be called.
 */
package com.huawei.extension.ui.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class BaseConfigProvider extends ConfigurableProvider {
    private final Project project;

    public BaseConfigProvider(Project project) {
        this.project = project;
    }

    @Override
    public @Nullable Configurable createConfigurable() {
        return new BaseConfigurable(project);
    }

    @Override
    public boolean canCreateConfigurable() {
        return false;
    }
}
