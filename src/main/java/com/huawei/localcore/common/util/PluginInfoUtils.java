package com.huawei.localcore.common.util;

/**
 * The plug-in's and the IDE's identity, for the completion core (hands on to the plug-in's own
 * {@link com.huawei.codeelf.common.util.PluginInfoUtils}).
 */
public final class PluginInfoUtils {
    /** The release the plug-in was built for ("internal" until the chat start-up sets it). */
    private static volatile String integrationEnv = "internal";

    /** ArkTS support as the chat start-up found it; null until then. */
    private static volatile Boolean supportArkTs;

    private PluginInfoUtils() {
    }

    public static String getIntegrationEnv() {
        return integrationEnv;
    }

    /**
     * Stored as given; null is not rejected.
     */
    public static void setIntegrationEnv(String env) {
        integrationEnv = env;
    }

    /**
     * Once this is set, supportArkTs() answers from the stored value and no longer asks the
     * plug-in.
     */
    public static void setSupportArkTs(boolean support) {
        supportArkTs = support;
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
        // Read once into a local, so the null check and the return see the same value even if
        // another thread sets it in between. Until it is set, the plug-in is asked on each call.
        Boolean support = supportArkTs;
        return support != null ? support : com.huawei.codeelf.common.util.PluginInfoUtils.supportArkTS();
    }

    /**
     * Whether the IDE has OpenHarmony C/C++ support.
     *
     * @return true when it has
     */
    public static boolean supportOhos() {
        // There is no local override here; this always asks the plug-in.
        return com.huawei.codeelf.common.util.PluginInfoUtils.supportOhos();
    }
}
