/*
 * Loads the plug-in's two logo icons once, as shared constants, from SVG resources on the class
 * path.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the plug-in.
 */
public final class IconUtils {
    public static final Icon LOGO = IconLoader.getIcon("/icons/logo.svg", IconUtils.class);

    public static final Icon LOGO_12PX = IconLoader.getIcon("/icons/logo_12px.svg", IconUtils.class);

    /**
     * Private so that the class is never instantiated and only holds its constants.
     */
    private IconUtils() {
    }
}
