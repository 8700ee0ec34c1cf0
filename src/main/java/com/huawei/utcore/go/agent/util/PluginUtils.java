package com.huawei.utcore.go.agent.util;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginDescriptor;

/**
 * Reads plugin identity and version from the plugin that loaded a given class.
 */
public class PluginUtils {

    /**
     * 获取插件描述符
     * 
     * @param clazz 类
     * @return 插件描述符
     */
    public static PluginDescriptor getPluginDescriptor(Class<?> clazz) {
        // For a class that no plugin loaded, the platform descriptor is returned in its place.
        return PluginManagerCore.getPluginDescriptorOrPlatformByClassName(clazz.getName());
    }

    /**
     * 获取插件ID
     * 
     * @param clazz 类
     * @return 插件ID
     */
    public static String getPluginId(Class<?> clazz) {
        PluginDescriptor pluginDescriptor = getPluginDescriptor(clazz);
        // The descriptor is used without a null check.
        return pluginDescriptor.getPluginId().getIdString();
    }

    /**
     * 获取插件版本
     * 
     * @param clazz 类
     * @return 插件版本
     */
    public static String getPluginVersion(Class<?> clazz) {
        PluginDescriptor pluginDescriptor = getPluginDescriptor(clazz);
        return pluginDescriptor.getVersion();
    }
}
