/*
 * Keeps an application-wide string map that the platform saves to AutoApprovePersistentState.xml.
 * getState hands the instance itself to the serializer, and loadState copies saved fields back in.
 * Both getInstance and loadState replace a null map with an empty one.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 智能体自动执行持久化存储
 *
 */
@State(
        name = "com.huawei.snap.chat.util.AgentAutoApprovePersistentState",
        storages = @Storage(value = "AutoApprovePersistentState.xml")
)
public class AgentAutoApprovePersistentState implements PersistentStateComponent<AgentAutoApprovePersistentState> {
    /**
     * Saved and restored through its getter and setter; a concurrent map lets several threads read
     * and update entries.
     */
    private ConcurrentHashMap<String, String> stateValue;

    public static AgentAutoApprovePersistentState getInstance() {
        // 获取持久化信息
        AgentAutoApprovePersistentState instance = ApplicationManager.getApplication()
                .getService(AgentAutoApprovePersistentState.class);
        // Nothing was loaded yet, so an empty map is created and getStateValue returns non-null
        // right after getInstance.
        if (instance.stateValue == null) {
            instance.stateValue = new ConcurrentHashMap<>();
        }
        return instance;
    }

    @Override
    public @Nullable AgentAutoApprovePersistentState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull AgentAutoApprovePersistentState state) {
        // copyBean overwrites this instance's fields with the loaded ones, which can leave the map
        // null again.
        XmlSerializerUtil.copyBean(state, this);
        if (this.stateValue == null) {
            this.stateValue = new ConcurrentHashMap<>();
        }
    }

    public ConcurrentHashMap<String, String> getStateValue() {
        return stateValue;
    }

    public void setStateValue(ConcurrentHashMap<String, String> stateValue) {
        this.stateValue = stateValue;
    }
}
