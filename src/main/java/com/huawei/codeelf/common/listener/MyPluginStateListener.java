/*
 * Logs plugin install and uninstall events. When the plugin being uninstalled has this plugin's
 * id, it removes the launcher-script environment exports through EnvConfigUtil.clearOSEnv.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginStateListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件状态监听器，监听插件的安装、卸载，卸载时清除系统环境变量的设置
 */
public class MyPluginStateListener implements PluginStateListener {
    private static final Logger log = LoggerFactory.getLogger(MyPluginStateListener.class);

    @Override
    public void install(@NotNull IdeaPluginDescriptor ideaPluginDescriptor) {
        log.info("installed {}", ideaPluginDescriptor.getName());
    }

    @Override
    public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
        log.info("uninstall {}", descriptor.getName());
        // Ids are compared as strings. Uninstalling any other plugin is only logged.
        if (descriptor.getPluginId().getIdString().equals(PluginInfoUtils.getPluginIdString())) {
            EnvConfigUtil.clearOSEnv();
        }
    }
}
