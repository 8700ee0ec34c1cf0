/*
 * Builds the request for a dynamic update check: a list of plugin identities, the IDE name and
 * version, and the user who triggered it. The static factory reads all of these from ExtensionUtil
 * and the LoginServiceLocal singleton in one pass, so each call reflects state at that moment; the
 * constructors and setters allow building or filling a request by hand instead.
 */
package com.huawei.extension.model;

import com.huawei.extension.service.LoginServiceLocal;
import com.huawei.extension.utils.ExtensionUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 动态更新接口请求
 */
public class DynamicUpdateRequest {
    /**
     * 插件信息列表；
     */
    private List<PluginInfo> pluginInfoList;

    /**
     * idea 名称；
     */
    private String ideName;

    /**
     * idea 版本；
     */
    private String ideVersion;

    /**
     * 触发更新用户信息
     */
    private UserInfo userInfo;

    /**
     * Always lists exactly two plugins, prompt master first and code mate second, each with a
     * fixed id string; the list from List.of cannot be modified, so replace it through
     * setPluginInfoList rather than adding to it.
     */
    public static @NotNull DynamicUpdateRequest getObject() {
        PluginInfo promptMasterInfo = new PluginInfo(ExtensionUtil.getPromptMasterName(),
            "com.huawei.common.promptmaster.java", ExtensionUtil.getPromptMasterVersion());
        PluginInfo codeMateInfo =
            new PluginInfo(ExtensionUtil.getCodeMateName(), "com.huawei.codebot.java.push.codeelf", ExtensionUtil.getCodeMateVersion());
        String ideaName = ExtensionUtil.getIdeaName();
        String ideaVersion = ExtensionUtil.getIdeaVersion();
        // User info is fetched from the login service singleton on every call, so two requests
        // built at different times may carry different users.
        UserInfo userInfo = LoginServiceLocal.getInstance().getUserInfo();
        return new DynamicUpdateRequest(List.of(promptMasterInfo, codeMateInfo), ideaName, ideaVersion, userInfo);
    }

    public List<PluginInfo> getPluginInfoList() {
        return pluginInfoList;
    }

    public String getIdeName() {
        return ideName;
    }

    public String getIdeVersion() {
        return ideVersion;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setPluginInfoList(List<PluginInfo> pluginInfoList) {
        this.pluginInfoList = pluginInfoList;
    }

    public void setIdeName(String ideName) {
        this.ideName = ideName;
    }

    public void setIdeVersion(String ideVersion) {
        this.ideVersion = ideVersion;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Stores the given list itself without copying, so later changes to a mutable list passed in
     * show through the getter.
     */
    public DynamicUpdateRequest(List<PluginInfo> pluginInfoList, String ideName, String ideVersion, UserInfo userInfo) {
        this.pluginInfoList = pluginInfoList;
        this.ideName = ideName;
        this.ideVersion = ideVersion;
        this.userInfo = userInfo;
    }

    /**
     * Leaves every field null until the setters fill them.
     */
    public DynamicUpdateRequest() {}
}
