/*
 * Stores application-wide prompt and assistant choices in PromptGPTsPersistentState.xml, with the
 * component serving as its own serialized state. Several list and map contents are kept as opaque
 * strings behind plain getters and setters. The last selected assistant is tracked both globally
 * and per project base path, and getLastSelectGPT reads the per-project entry, falling back to the
 * global value and copying it in.
 */
package com.huawei.snap.chat.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "com.huawei.snap.chat.settings.PromptGPTsPersistentState",
        storages = {@Storage("PromptGPTsPersistentState.xml")})
public class PromptGPTsPersistentState implements PersistentStateComponent<PromptGPTsPersistentState> {
    public boolean isFirstInstallation = true;
    private String promptGPTsListInfo = "";
    // Unlike the neighbouring strings, this field and deepThinkingListInfo start as null, not
    // empty, until they are set or loaded.
    private String promptTasksListInfo;
    private String deepThinkingListInfo;
    private String personalPromptMapInfo = "";
    private String lastSelectGPT = "";

    // Keyed by a project's base directory path; a concurrent map lets lookups and inserts from
    // different threads run without external locking.
    public Map<String, String> projectLastestGpt = new ConcurrentHashMap<>();

    // Returns the project's stored value if it is not blank; otherwise it records the global
    // lastSelectGPT under the project path and returns that. For example, with no entry and a
    // global value of X, the path is mapped to X, so later calls still return X after the global
    // value changes. Any exception yields an empty string.
    public String getLastSelectGPT(Project project) {
        try {
        String lastGPT = projectLastestGpt.get(project.getBaseDir().getPath());
        if (StringUtils.isNotBlank(lastGPT)) {
            return lastGPT;
        } else {
            projectLastestGpt.put(project.getBaseDir().getPath(), lastSelectGPT);
            return lastSelectGPT;
        }
        } catch (Exception e) {
            return "";
        }
    }
    public static PromptGPTsPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(PromptGPTsPersistentState.class);
    }

    @Nullable
    @Override
    public PromptGPTsPersistentState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull PromptGPTsPersistentState state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public String getPromptGPTsListInfo() {
        return promptGPTsListInfo;
    }

    public void setPromptGPTsListInfo(String promptGPTsListInfo) {
        this.promptGPTsListInfo = promptGPTsListInfo;
    }

    public String getPromptTasksListInfo() {
        return promptTasksListInfo;
    }

    public void setPromptTasksListInfo(String promptTasksListInfo) {
        this.promptTasksListInfo = promptTasksListInfo;
    }

    public String getDeepThinkingListInfo() {
        return deepThinkingListInfo;
    }

    public void setDeepThinkingListInfo(String deepThinkingListInfo) {
        this.deepThinkingListInfo = deepThinkingListInfo;
    }

    public String getPersonalPromptMapInfo() {
        return personalPromptMapInfo;
    }

    public void setPersonalPromptMapInfo(String personalPromptMapInfo) {
        this.personalPromptMapInfo = personalPromptMapInfo;
    }

    public String getLastSelectGPT() {
        return lastSelectGPT;
    }

    public void setLastSelectGPT(String lastSelectGPT) {
        this.lastSelectGPT = lastSelectGPT;
    }

    public Map<String, String> getProjectLastestGpt() {
        return projectLastestGpt;
    }

    public void setProjectLastestGpt(Map<String, String> projectLastestGpt) {
        this.projectLastestGpt = projectLastestGpt;
    }
}
