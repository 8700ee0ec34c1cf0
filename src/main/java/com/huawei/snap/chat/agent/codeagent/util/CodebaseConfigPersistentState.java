/*
 * Application-level IntelliJ service that keeps one string, stateValue, in
 * CodebaseConfigPersistentState.xml; the platform saves it through getState and restores it
 * through loadState.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CodebaseConfigPersistentState
 * Codebase 配置（CodebaseConfigSettings 的 JSON 文本）
 */
@State(name = "com.huawei.snap.chat.agent.codeagent.util.CodebaseConfigPersistentState",
        storages = {@Storage("CodebaseConfigPersistentState.xml")})
public class CodebaseConfigPersistentState implements PersistentStateComponent<CodebaseConfigPersistentState> {

    // Public so the platform's XML bean serializer reads and writes it; it is the only persisted
    // value.
    public String stateValue;

    public static CodebaseConfigPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(CodebaseConfigPersistentState.class);
    }

    @Nullable
    @Override
    public CodebaseConfigPersistentState getState() {
        // Returns itself, so the serializer saves the live field value.
        return this;
    }

    @Override
    public void loadState(@NotNull CodebaseConfigPersistentState state) {
        // Copies the loaded fields onto this instance instead of replacing it, so the object from
        // getInstance stays current.
        XmlSerializerUtil.copyBean(state, this);
    }
}
