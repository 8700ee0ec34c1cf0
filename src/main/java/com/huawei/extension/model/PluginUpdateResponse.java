/*
 * Holds the update answer: which plugins need updating and whether to update them silently. Until
 * set, the list is null and silentUpdate is false.
 */
package com.huawei.extension.model;

import java.util.List;

/**
 * 插件更新信息
 */
public class PluginUpdateResponse {
    /**
     * 待更新插件列表
     */
    private List<PluginUpdateInfo> updatePluginList;

    /**
     * 是否静默更新
     */
    private boolean silentUpdate;

    public List<PluginUpdateInfo> getUpdatePluginList() {
        return updatePluginList;
    }

      public boolean isSilentUpdate() {
        return silentUpdate;
    }

    public void setUpdatePluginList(List<PluginUpdateInfo> updatePluginList) {
        this.updatePluginList = updatePluginList;
      }

      public void setSilentUpdate(boolean silentUpdate) {
          this.silentUpdate = silentUpdate;
      }
}
