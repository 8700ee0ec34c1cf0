/*
 * Message-bus contract: code publishing on TOPIC calls generateFinished, and subscribers override
 * it; the default body does nothing, so overriding is optional.
 */
package com.huawei.snap.code.completions.listener;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface CodeRegenerationListener extends EventListener {
    Topic<CodeRegenerationListener> TOPIC = new Topic<>("CodeMate Internal Code Regeneration", CodeRegenerationListener.class);

    default void generateFinished() {
    }
}
