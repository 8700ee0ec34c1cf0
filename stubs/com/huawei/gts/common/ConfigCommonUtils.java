/*
 * Stand-in for the requirements-to-code service client's configuration (com.huawei.gts.common), which no registry
 * serves: the service's addresses, from system properties (the host points them at the local stand-ins).
 */
package com.huawei.gts.common;

public final class ConfigCommonUtils {
    private ConfigCommonUtils() {
    }

    /** The configured value, "" when it is not set. */
    public static String getProperty(String key) {
        return System.getProperty(key, "");
    }
}
