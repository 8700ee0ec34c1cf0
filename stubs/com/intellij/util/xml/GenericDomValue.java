/* Stand-in for the IntelliJ Platform's GenericDomValue (DOM support, not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.xml;

public interface GenericDomValue<T> {
    String getStringValue();

    void setStringValue(String value);
}
