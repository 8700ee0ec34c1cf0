/* Stand-in for the IDE's tool window manager listener (topic). */
package com.intellij.openapi.wm;

import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);

    default void stateChanged(ToolWindowManager toolWindowManager) {
    }

    default void toolWindowShown(ToolWindow toolWindow) {
    }
}
