package com.huawei.utcore.common.utils;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;

/**
 * 配置工具
 */
public class ConfigUtil {
    /**
     * Application-level store, so values are shared across all projects.
     */
    private static final PropertiesComponentImpl PROPERTIES_COMPONENT =
        (PropertiesComponentImpl) PropertiesComponent.getInstance();

    /**
     * 写配置
     *
     * @param name  名称
     * @param value 配置
     */
    public static void setValue(String name, String value) {
        PROPERTIES_COMPONENT.setValue(name, value);
    }

    /**
     * 删除配置
     *
     * @param name 名称
     */
    public static void unsetValue(String name) {
        // After removal, getValue returns null for this name.
        PROPERTIES_COMPONENT.unsetValue(name);
    }

    /**
     * 读取配置
     *
     * @param name 名称
     */
    public static String getValue(String name) {
        // Returns null when the name has never been set.
        return PROPERTIES_COMPONENT.getValue(name);
    }

    /**
     * 读取配置
     *
     * @param name         名称
     * @param defaultValue 默认值
     */
    public static String getValue(String name, String defaultValue) {
        // The default is returned when the name is unset.
        return PROPERTIES_COMPONENT.getValue(name, defaultValue);
    }

}
