/*
 * Reads a component's preferred width or height, truncating the fractional value to an int, so
 * callers can fix one dimension and keep the other.
 */
package com.huawei.utcore.java.plugin.ui;

import javax.swing.JComponent;

/**
 * UI工具类
 *
 */
public class UIUtils {

    public static int getWidth(JComponent jComponent) {
        return (int) jComponent.getPreferredSize().getWidth();
    }

    public static int getHeight(JComponent jComponent) {
        return (int) jComponent.getPreferredSize().getHeight();
    }

}
