/*
 * Stores one string of chat history at application level in ChatHistoryPersistentState.xml, using
 * the platform's persistent state mechanism. getInstance returns the application service; the
 * platform saves whatever getState returns and passes the stored bean back through loadState.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * chat history persistent state
 * 用于持久化chat history
 *
 */
@State(name = "com.huawei.snap.chat.util.ChatHistoryPersistentState",
    storages = @Storage("ChatHistoryPersistentState.xml"))
public class ChatHistoryPersistentState implements PersistentStateComponent<ChatHistoryPersistentState> {
    /**
     * state value
     */
    public String stateValue;

    /**
     * 获取实例
     *
     * @return ChatHistoryPersistentState
     */
    public static ChatHistoryPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(ChatHistoryPersistentState.class);
    }

    /**
     * 获取State
     *
     * @return ChatHistoryPersistentState
     */
    @Nullable
    @Override
    public ChatHistoryPersistentState getState() {
        // Returning this makes the public stateValue field the saved content, so a value written
        // to it is picked up on the next save.
        return this;
    }

    /**
     * loadState
     *
     * @param state 持久化的ChatHistoryPersistentState
     */
    @Override
    public void loadState(@NotNull ChatHistoryPersistentState state) {
        // copyBean copies the loaded bean's properties into this service, so the instance returned
        // by getInstance stays the one the rest of the code holds.
        XmlSerializerUtil.copyBean(state, this);
    }
}
