/* Stand-in for the IntelliJ Platform's FileTemplateUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.fileTemplates;

import java.util.Map;
import java.util.Properties;

public class FileTemplateUtil {
    public static void putAll(Map<String, Object> props, Properties properties) {
        for (String name : properties.stringPropertyNames()) {
            props.putIfAbsent(name, properties.getProperty(name));
        }
    }
}
