/* Stand-in for the IntelliJ Platform's ToolWindow (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.wm;

public interface ToolWindow {
    String getId();

    void show();

    void hide(Runnable runnable);

    void remove();
}
