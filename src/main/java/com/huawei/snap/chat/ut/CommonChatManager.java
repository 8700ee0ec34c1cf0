/*
 * Project-level service contract, looked up through the project's service container, whose only
 * operation is stopping.
 */
package com.huawei.snap.chat.ut;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * ChatManager
 */
public interface CommonChatManager {
    @NotNull
    static CommonChatManager getInstance(@NotNull Project project) {
        return project.getService(CommonChatManager.class);
    }

    void stop();
}
