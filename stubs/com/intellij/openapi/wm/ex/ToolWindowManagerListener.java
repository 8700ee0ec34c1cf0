/*
 * Stand-in for the IntelliJ Platform's ToolWindowManagerListener (not in the kotlin-compiler jar), in the package the
 * platform has it; it is the stand-in listener of com.intellij.openapi.wm, so it shares its TOPIC and events.
 */
package com.intellij.openapi.wm.ex;

public interface ToolWindowManagerListener extends com.intellij.openapi.wm.ToolWindowManagerListener {
}
