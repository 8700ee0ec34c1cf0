/*
 * Plugs the UT configuration page into the UT bot settings: a UTConfigurable is offered only when
 * UTConfigUtil reports that a UT configuration exists.
 */
package com.huawei.snap.chat.settings;

import com.huawei.codeelf.common.util.UTConfigUtil;
import com.huawei.snap.chat.settings.configurable.UTConfigurable;
import com.huawei.utcore.common.ui.setting.UTBotConfigProvider;
import com.intellij.openapi.options.Configurable;

/**
 * snap ut config provider
 */
public class SnapUTBotConfigProvider extends UTBotConfigProvider {

    @Override
    public boolean canCreateConfigurable() {
        return UTConfigUtil.hasUTConfig();
    }

    @Override
    public Configurable createConfigurable() {
        return new UTConfigurable();
    }
}
