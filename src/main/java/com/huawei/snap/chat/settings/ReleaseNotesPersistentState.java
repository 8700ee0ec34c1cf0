/*
 * Persists release-notes page data application-wide in ReleaseNotesPersistentState.xml and acts as
 * its own state object: getState returns this, and loadState copies the deserialized values in. It
 * keeps the entry shown last, a cache of release note details by key, and per-key display records
 * held in sorted maps. The getters hand out the live maps, so changes that callers make become
 * part of the saved state.
 */
package com.huawei.snap.chat.settings;

import com.huawei.codeelf.common.model.ReleaseNoteDetail;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 持久化releasenotes页面相关数据
 *
 */
@State(name = "com.huawei.snap.chat.settings.ReleaseNotesPersistentState",
        storages = {@Storage("ReleaseNotesPersistentState.xml")})
public class ReleaseNotesPersistentState implements PersistentStateComponent<ReleaseNotesPersistentState> {
    private String previousShowData;
    // Both maps start empty rather than null, so readers can use them before any state is loaded.
    private Map<String, ReleaseNoteDetail> releaseNoteCacheMap = new HashMap<>();
    // Each inner TreeMap keeps its entries ordered by their string keys.
    private Map<String, TreeMap<String, Integer>> releaseNoteShowDetails = new HashMap<>();

    // This no-argument constructor is the one the XML serializer uses to create instances.
    public ReleaseNotesPersistentState() {
    }

    public static ReleaseNotesPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(ReleaseNotesPersistentState.class);
    }

    @Nullable
    @Override
    public ReleaseNotesPersistentState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull ReleaseNotesPersistentState state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getPreviousShowData() {
        return previousShowData;
    }

    public void setPreviousShowData(String previousShowData) {
        this.previousShowData = previousShowData;
    }

    public Map<String, ReleaseNoteDetail> getReleaseNoteCacheMap() {
        return releaseNoteCacheMap;
    }

    public void setReleaseNoteCacheMap(Map<String, ReleaseNoteDetail> releaseNoteCacheMap) {
        this.releaseNoteCacheMap = releaseNoteCacheMap;
    }

    public Map<String, TreeMap<String, Integer>> getReleaseNoteShowDetails() {
        return releaseNoteShowDetails;
    }

    public void setReleaseNoteShowDetails(
            Map<String, TreeMap<String, Integer>> releaseNoteShowDetails) {
        this.releaseNoteShowDetails = releaseNoteShowDetails;
    }
}
