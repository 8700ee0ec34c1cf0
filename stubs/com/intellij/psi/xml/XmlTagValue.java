/* Stand-in for the IntelliJ Platform's XmlTagValue (XML support, not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.psi.xml;

public interface XmlTagValue {
    String getTrimmedText();

    void setText(String value);
}
