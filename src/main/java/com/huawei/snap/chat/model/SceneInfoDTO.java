/*
 * Mutable bean for one scene, tying its name and language to scene, plugin tab and chat ids plus a
 * prompt example; its string form shows only the name.
 */
package com.huawei.snap.chat.model;

import org.apache.commons.lang3.StringUtils;

public class SceneInfoDTO {
    private String  sceneName;

    private String  languageName;

    private String  sceneId;

    private String pluginTabChildId;

    private String pluginTabId;

    private String chatId;

    private String promptExample;

    /**
     * Never returns null: StringUtils.isNoneBlank with one argument is false for null, empty or
     * whitespace-only names, so a name of null or three spaces prints as an empty string, while
     * "Java" prints as "Java".
     */
    @Override
    public String toString() {
        return StringUtils.isNoneBlank(sceneName) ? sceneName : "";
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getPluginTabChildId() {
        return pluginTabChildId;
    }

    public String getPluginTabId() {
        return pluginTabId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getPromptExample() {
        return promptExample;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setPluginTabChildId(String pluginTabChildId) {
        this.pluginTabChildId = pluginTabChildId;
    }

    public void setPluginTabId(String pluginTabId) {
        this.pluginTabId = pluginTabId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setPromptExample(String promptExample) {
        this.promptExample = promptExample;
    }
}
