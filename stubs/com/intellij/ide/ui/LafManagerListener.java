/* Stand-in for the IntelliJ Platform's LafManagerListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

/** Told when the look and feel (theme) changes. */
public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = new Topic<>("LaF changed", LafManagerListener.class);

    void lookAndFeelChanged(Object source);
}
