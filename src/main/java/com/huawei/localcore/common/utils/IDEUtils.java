package com.huawei.localcore.common.utils;

import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.localcore.common.util.PluginInfoUtils;

/**
 * The plug-in's identity and the IDE's plug-ins, for the completion core.
 */
public final class IDEUtils {
    /**
     * Id of the IDE's Java plug-in; hasEnableJavaPlugin() is isPluginEnabled() with this id.
     */
    private static final String JAVA_PLUGIN_ID = "com.intellij.java";

    private IDEUtils() {
    }

    /**
     * Same value as PluginInfoUtils.getPluginIdString().
     */
    public static String getPluginId() {
        return PluginInfoUtils.getPluginIdString();
    }

    public static String getPluginVersion() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.getPluginVersion();
    }

    /**
     * Whether a plug-in is installed and enabled.
     *
     * @param pluginId plug-in id
     * @return true when it is
     */
    public static boolean isPluginEnabled(String pluginId) {
        return CommonUtil.hasEnablePlugin(pluginId);
    }

    public static boolean hasEnableJavaPlugin() {
        return CommonUtil.hasEnablePlugin(JAVA_PLUGIN_ID);
    }
}
