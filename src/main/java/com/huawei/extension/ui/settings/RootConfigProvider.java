/*
 * Supplies the top-level RootConfigurable settings page, but canCreateConfigurable returns false,
 * telling the platform it cannot create that page.
 */
package com.huawei.extension.ui.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;

import org.jetbrains.annotations.Nullable;

public class RootConfigProvider extends ConfigurableProvider {
    @Override
    public @Nullable Configurable createConfigurable() {
        return new RootConfigurable();
    }

    @Override
    public boolean canCreateConfigurable() {
        return false;
    }
}
