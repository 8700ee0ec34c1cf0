/*
 * Keeps an extension name and version set through init; getExtensionName falls back to "JetBrains"
 * while no name is set.
 */
package com.huawei.toolkit.config;

public class ExtensionConfig {
    private static String extensionName;
    private static String pluginVersion;

    public static void init(String name, String version) {
        extensionName = name;
        pluginVersion = version;
    }

    public static String getExtensionName() {
        return extensionName != null ? extensionName : "JetBrains";
    }
}
