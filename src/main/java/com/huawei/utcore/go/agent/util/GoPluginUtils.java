/*
 * Reports whether an IDE plugin with the given ID string is installed, or installed and enabled,
 * by asking PluginManagerCore for its descriptor.
 */
package com.huawei.utcore.go.agent.util;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

public class GoPluginUtils {

    /**
     * 判断插件是否已安装
     *
     * @param pluginId 插件ID
     * @return 是否已安装
     */
    public static boolean isPluginInstalled(String pluginId) {
        PluginId id = PluginId.getId(pluginId);
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(id);
        return plugin != null;
    }

    /**
     * 判断插件是否已安装且已启用
     *
     * @param pluginId 插件ID
     * @return 是否已安装且已启用
     */
    public static boolean isPluginInstalledAndEnabled(String pluginId) {
        PluginId id = PluginId.getId(pluginId);
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(id);
        // A plugin that is installed but disabled gives false here, while isPluginInstalled gives
        // true for it.
        return plugin != null && plugin.isEnabled();
    }
}
