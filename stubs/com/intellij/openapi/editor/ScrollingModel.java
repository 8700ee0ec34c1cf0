/* Stand-in for the IntelliJ Platform's ScrollingModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);
}
