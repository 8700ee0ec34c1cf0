/*
 * Stand-in for the IDE's application lifecycle listener (com.intellij.ide.AppLifecycleListener), missing from the core
 * jar: the host calls appFrameCreated at start and appClosing at quit on the listeners plugin.xml registers.
 */
package com.intellij.ide;

import com.intellij.util.messages.Topic;

import java.util.List;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = new Topic<>("Application lifecycle notifications", AppLifecycleListener.class);

    default void appFrameCreated(List<String> commandLineArgs) {
    }

    default void appClosing() {
    }

    default void appWillBeClosed(boolean isRestart) {
    }
}
