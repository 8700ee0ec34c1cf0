/*
 * Declares an application-level service looked up through the IntelliJ application, whose init,
 * dispose and setting-change recording hooks all do nothing by default.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONArray;
import com.intellij.openapi.application.ApplicationManager;

public interface SideBarSettingPayloadService {
    public static SideBarSettingPayloadService getInstance() {
        return ApplicationManager.getApplication().getService(SideBarSettingPayloadService.class);
    }

    default void init() {};
    default void dispose() {};

    default void addChatSettingChangeValueList(JSONArray chatSettingChangeJSONArray) {};

    default void addIdeSettingChangeValueList(String configKey) {};
}
