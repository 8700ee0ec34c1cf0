/*
 * Loads config.properties from the classpath once, when the class is first initialized, and
 * answers lookups by ConfigPropertiesKey. getProperty reads the domestic key only, while
 * getPropertyBySite first tries the international key when LoginService reports international.
 */
package com.huawei.toolkit.util;

import com.huawei.toolkit.service.LoginService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigUtils
 */
public class ConfigUtils {
    private static final Logger log = LoggerFactory.getLogger(ConfigUtils.class);

    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream in = ConfigUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A read error is only logged; lookups then see whatever was loaded before it, falling
            // back to empty strings.
            log.error("load properties error", e);
        }
        return properties;
    }

    /**
     * get config by key
     *
     * @param key key of properties
     * @return value of the key, empty string if absent
     */
    public static String getProperty(ConfigPropertiesKey key) {
        return PROPERTIES.getProperty(key.value, "");
    }

    /**
     * 根据站点类型获取对应配置值
     *
     * @param key key of properties
     * @return 对应站点的配置值，找不到时优先fallback至国内配置，再none返回空串
     */
    public static String getPropertyBySite(ConfigPropertiesKey key) {
        // For an international user and a constant whose intlValue is set, the intl key is read
        // first; if its value is blank or missing a warning is logged and the domestic key is
        // read. Domestic users and keys without intlValue go straight to the domestic key.
        if (isInternational() && StringUtils.isNotBlank(key.intlValue)) {
            String intlValue = PROPERTIES.getProperty(key.intlValue);
            if (StringUtils.isNotBlank(intlValue)) {
                return intlValue;
            }
            log.warn("International key {} not found, fallback to domestic key {}", key.intlValue, key.value);
        }
        return PROPERTIES.getProperty(key.value, "");
    }

    public static boolean isInternational() {
        try {
            LoginService loginService = LoginService.getInstance();
            // A missing service or any exception counts as not international, so lookups fall back
            // to domestic keys.
            return loginService != null && loginService.isInternational();
        } catch (Exception e) {
            return false;
        }
    }
}
