/*
 * Stand-in for the requirements-to-code service client's local settings (com.huawei.gts.common), which no registry
 * serves: the settings the user saved, read from ~/.gcode/settings.properties (a system property of the same name
 * wins).
 */
package com.huawei.gts.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class GcodeSettingUtils {
    private GcodeSettingUtils() {
    }

    /** The setting, or null when it is not set. */
    public static String getSettingProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Path file = Paths.get(System.getProperty("user.home"), ".gcode", "settings.properties");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty(key);
    }
}
