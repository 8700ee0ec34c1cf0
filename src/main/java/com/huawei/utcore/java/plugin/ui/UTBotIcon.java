/*
 * Loads the plugin's SVG icon through IconLoader once, during class initialization, resolving the
 * path against this class's resources.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * 插件图标
 *
 */
public class UTBotIcon {
    public static final Icon UTBOT_ICON = load("/icons/pluginIcon.svg");

    private static Icon load(@NotNull final String path) {
        return IconLoader.getIcon(path, UTBotIcon.class);
    }
}
