package com.huawei.extension.utils;

import com.huawei.extension.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Settings of the extension mode, kept in the properties file under its home folder.
 */
public final class MasterPropertiesUtil {
    /**
     * Serializes reads and writes within this JVM only. Another process writing the same file is
     * not covered.
     */
    private static final Object LOCK = new Object();

    private MasterPropertiesUtil() {
    }

    /**
     * Reads a setting.
     *
     * @param key key
     * @return value, or an empty string when it is not set
     */
    public static String getValue(String key) {
        return getValue(key, "");
    }

    /**
     * Reads a setting.
     *
     * @param key key
     * @param defaultValue value when it is not set
     * @return value
     */
    public static String getValue(String key, String defaultValue) {
        // Every read reloads the file; there is no cache, so an outside edit shows on the next
        // call.
        synchronized (LOCK) {
            return load().getProperty(key, defaultValue);
        }
    }

    /**
     * Writes a setting.
     *
     * @param key key
     * @param value value (null removes it)
     */
    public static void setValue(String key, String value) {
        synchronized (LOCK) {
            // Load, change and store all happen under one lock, so two concurrent setValue calls
            // cannot drop each other's key.
            Properties properties = load();
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
            File file = new File(Constants.MASTER_PROPERTIES_PATH);
            try {
                // Creates the home folder the first time a value is written.
                Files.createDirectories(file.getParentFile().toPath());
                // Truncates the file and rewrites every key, not just the changed one.
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    properties.store(out, "PromptMaster");
                }
            } catch (IOException e) {
                // A failed write is only logged. The new value is lost, and the next read returns
                // what was on disk before.
                Log.info("[MasterPropertiesUtil] Save properties error.", e);
            }
        }
    }

    private static Properties load() {
        Properties properties = new Properties();
        File file = new File(Constants.MASTER_PROPERTIES_PATH);
        // A missing file yields no keys, so every read gets its default.
        if (!file.isFile()) {
            return properties;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            // If loading fails partway, the keys read before the error are kept and the rest come
            // back as defaults.
            Log.info("[MasterPropertiesUtil] Load properties error.", e);
        }
        return properties;
    }
}
