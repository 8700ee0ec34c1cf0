/* Stand-in for the IntelliJ Platform's PropertiesComponentImpl (not in the kotlin-compiler jar): the application's
 * key-value store, kept in memory; the host registers it as the PropertiesComponent service. */
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponentImpl extends PropertiesComponent {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String getValue(String name) {
        return values.get(name);
    }

    public String getValue(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    public int getInt(String name, int defaultValue) {
        String value = values.get(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setValue(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    @Override
    public void setValue(String name, boolean value, boolean defaultValue) {
        if (value == defaultValue) {
            values.remove(name);
        } else {
            values.put(name, String.valueOf(value));
        }
    }

    public void unsetValue(String name) {
        values.remove(name);
    }
}
