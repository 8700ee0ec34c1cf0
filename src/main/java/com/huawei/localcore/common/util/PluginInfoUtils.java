package com.huawei.localcore.common.util;

/**
 * The plug-in's and the IDE's identity, for the completion core (hands on to the plug-in's own
 * {@link com.huawei.codeelf.common.util.PluginInfoUtils}).
 */
public final class PluginInfoUtils {
    private PluginInfoUtils() {
    }

    public static String getPluginIdString() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.getPluginIdString();
    }

    public static String getIdeaVersion() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.getIdeaVersion();
    }

    public static boolean isJetbrainsClient() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.isJetbrainsClient();
    }

    public static boolean isIDEAVersion() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.isIDEAVersion();
    }

    public static boolean isDevEcoVersion() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.isDevEcoVersion();
    }

    public static boolean isWebstormVersion() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.isWebstormVersion();
    }

    /**
     * Whether the IDE has ArkTS support.
     *
     * @return true when it has
     */
    public static boolean supportArkTs() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.supportArkTS();
    }

    /**
     * Whether the IDE has OpenHarmony C/C++ support.
     *
     * @return true when it has
     */
    public static boolean supportOhos() {
        return com.huawei.codeelf.common.util.PluginInfoUtils.supportOhos();
    }
}
