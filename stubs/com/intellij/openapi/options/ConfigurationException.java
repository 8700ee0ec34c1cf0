/* Stand-in for the IntelliJ Platform's ConfigurationException (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
