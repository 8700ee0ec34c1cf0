package com.huawei.localcore.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits of the completion context (the cloud's plug-in config may change them at run time) and the settings in
 * {@code localcore.properties}.
 */
public final class GlobalConstants {
    /**
     * Must stay above PROPERTIES: static fields initialise top to bottom, and loadProperties logs
     * through this logger, which would still be null if it were declared below.
     */
    private static final Logger log = LoggerFactory.getLogger(GlobalConstants.class);

    /**
     * Read once, when the class loads; later changes to the file are not seen.
     */
    private static final Properties PROPERTIES = loadProperties();

    /**
     * Longest code snippet, in characters, before it is truncated.
     */
    private static volatile int maxLength = 8000;

    /**
     * Most tokens the text above and below the caret may take together.
     */
    private static volatile int maxAboveBelowTokenNum = 1500;

    /**
     * Most tokens the cross-file context may take.
     */
    private static volatile int maxXlContextTokenNum = 1000;

    private GlobalConstants() {
    }

    public static int getMaxLength() {
        return maxLength;
    }

    /**
     * The limits are volatile so a value set from the cloud config is seen by completion threads
     * without locking. No range check is made, so zero or a negative value is stored as given.
     */
    public static void setMaxLength(int maxLength) {
        GlobalConstants.maxLength = maxLength;
    }

    public static int getMaxAboveBelowTokenNum() {
        return maxAboveBelowTokenNum;
    }

    public static void setMaxAboveBelowTokenNum(int maxAboveBelowTokenNum) {
        GlobalConstants.maxAboveBelowTokenNum = maxAboveBelowTokenNum;
    }

    public static int getMaxXlContextTokenNum() {
        return maxXlContextTokenNum;
    }

    public static void setMaxXlContextTokenNum(int maxXlContextTokenNum) {
        GlobalConstants.maxXlContextTokenNum = maxXlContextTokenNum;
    }

    /**
     * A setting of {@code localcore.properties}.
     *
     * @param key key
     * @return value, null when it is not set
     */
    public static String getProperties(String key) {
        return PROPERTIES.getProperty(key);
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        try (InputStream in = GlobalConstants.class.getResourceAsStream("/localcore.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            log.error("[GlobalConstants] load localcore.properties failed", e);
        }
        return properties;
    }
}
