/*
 * Groups scene records under a plugin tab name and a child tab name, as a mutable bean with plain
 * getters and setters.
 */
package com.huawei.snap.chat.model;

import java.util.List;

public class SceneResponseDTO {
    private String pluginTabName;

    private String pluginTabChildName;

    private List<SceneInfoDTO> list;

    public String getPluginTabName() {
        return pluginTabName;
    }

    public String getPluginTabChildName() {
        return pluginTabChildName;
    }

    /**
     * Returns the stored list itself, or null if setList was never called, since the field has no
     * default.
     */
    public List<SceneInfoDTO> getList() {
        return list;
    }

    public void setPluginTabName(String pluginTabName) {
        this.pluginTabName = pluginTabName;
    }

    public void setPluginTabChildName(String pluginTabChildName) {
        this.pluginTabChildName = pluginTabChildName;
    }

    public void setList(List<SceneInfoDTO> list) {
        this.list = list;
    }
}
