/*
 * Keeps one application-wide map of marketplace MCP server data, keyed by
 * "{manifestId}.{publisherId}", which the IDE saves to and restores from
 * MktMcpServerPersistentState.xml through the PersistentStateComponent contract.
 */
package com.huawei.snap.mcp.marketplace.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 持久化Marketplace的MCP服务信息
 */
@State(
    name = "com.huawei.snap.mcp.marketplace.util.MktMcpServerPersistentState",
    storages = {
        @Storage("MktMcpServerPersistentState.xml")
    }
)
@Getter
@Setter
public class MktMcpServerPersistentState implements PersistentStateComponent<MktMcpServerPersistentState> {
    /**
     * key: {manifestId}.{publisherId}
     */
    private Map<String, String> serverDetailMap = new HashMap<>();

    /**
     * 获取单例
     *
     * @return 实例
     */
    public static MktMcpServerPersistentState getInstance() {
        // Resolved as an application service, so every caller shares this one instance and its
        // map.
        return ApplicationManager.getApplication().getService(MktMcpServerPersistentState.class);
    }

    @Nullable
    @Override
    public MktMcpServerPersistentState getState() {
        // Returning the live object means each save writes out the map's current contents.
        return this;
    }

    @Override
    public void loadState(@NotNull MktMcpServerPersistentState state) {
        // Copies the loaded bean's fields onto this instance, so references already held to the
        // service see the restored map.
        XmlSerializerUtil.copyBean(state, this);
    }
}
