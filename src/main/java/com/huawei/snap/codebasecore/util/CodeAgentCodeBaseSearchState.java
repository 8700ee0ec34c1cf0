/*
 * Keeps an application-wide map from string keys to Boolean flags and lets the IntelliJ platform
 * persist it in CodeAgentCodeBaseSearchState.xml. getInstance returns the shared service, the
 * platform saves whatever getState returns, and loadState copies saved values back onto that same
 * instance.
 */
package com.huawei.snap.codebasecore.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "com.huawei.snap.codebasecore.util.CodeAgentCodeBaseSearchState", storages = @Storage("CodeAgentCodeBaseSearchState.xml"))
public class CodeAgentCodeBaseSearchState implements PersistentStateComponent<CodeAgentCodeBaseSearchState> {

    /**
     * Public, so the XML serializer writes it directly; it stays null until a saved value is
     * loaded or a caller assigns one.
     */
    public Map<String, Boolean> codeAgentCodebaseSearchEnable;

    public static CodeAgentCodeBaseSearchState getInstance() {
        return ApplicationManager.getApplication().getService(CodeAgentCodeBaseSearchState.class);
    }

    @Nullable
    @Override
    public CodeAgentCodeBaseSearchState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CodeAgentCodeBaseSearchState codeAgentCodebaseSearchEnable) {
        XmlSerializerUtil.copyBean(codeAgentCodebaseSearchEnable, this);
    }
}
