/*
 * Loads xl-behavior.properties from the classpath once, when the class is initialized, and serves
 * its values by key. An IOException while reading is logged and can leave the properties empty or
 * partly loaded; getProperty returns "" for any absent key.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跨文件提取行为开关管理类
 *
 */
public class XlExtractionBehaviorManager {
    private static final Logger log = LoggerFactory.getLogger(XlExtractionBehaviorManager.class);
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties p = new Properties();
        try (InputStream is = XlExtractionBehaviorManager.class.getClassLoader().getResourceAsStream("xl-behavior.properties")) {
            p.load(is);
        } catch (IOException e) {
            log.error(e.toString());
        }
        return p;
    }

    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key, "");
    }
}
