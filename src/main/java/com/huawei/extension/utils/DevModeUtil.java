package com.huawei.extension.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Developer mode of the extension mode: a one-shot flag in the master properties. While it is set, the next
 * preprocess request answers with the prompt recorded by the last developer-mode request.
 */
public final class DevModeUtil {
    /**
     * Key of the flag.
     */
    public static final String DEV_MODE_KEY = "common.dev.mode";

    private DevModeUtil() {
    }

    /**
     * Whether developer mode is on.
     *
     * @return true when the flag is set
     */
    public static boolean isDevMode() {
        // A missing key reads as an empty string. That, and any value other than "true" in any
        // letter case, counts as off.
        return StringUtils.equalsIgnoreCase(MasterPropertiesUtil.getValue(DEV_MODE_KEY), "true");
    }

    /**
     * Clears the flag.
     */
    public static void resetDevModeKey() {
        // Writes "false" instead of removing the key, so the key stays in the file.
        MasterPropertiesUtil.setValue(DEV_MODE_KEY, "false");
    }
}
