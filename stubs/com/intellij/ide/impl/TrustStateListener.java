/* Stand-in for the IDE's listener of project trust changes (its topic on the application bus; the host's `trust` command publishes it). */
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface TrustStateListener {
    Topic<TrustStateListener> TOPIC = new Topic<>("project trust changes", TrustStateListener.class);

    default void onProjectTrusted(Project project) {
    }
}
