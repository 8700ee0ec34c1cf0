/*
 * Holds an application-wide map from string keys to Boolean flags and lets the IntelliJ platform
 * persist it in CodeBaseSearchState.xml. getState returns this instance for saving, and loadState
 * copies saved fields back onto it.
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

@State(name = "com.huawei.snap.codebasecore.util.CodeBaseSearchState", storages = @Storage("CodeBaseSearchState.xml"))
public class CodeBaseSearchState implements PersistentStateComponent<CodeBaseSearchState> {

    /**
     * Written by the XML serializer because it is public; null until a value is loaded or
     * assigned.
     */
    public Map<String, Boolean> codebaseSearchEnable;

    public static CodeBaseSearchState getInstance() {
        return ApplicationManager.getApplication().getService(CodeBaseSearchState.class);
    }

    @Nullable
    @Override
    public CodeBaseSearchState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CodeBaseSearchState codeBaseSearchState) {
        XmlSerializerUtil.copyBean(codeBaseSearchState, this);
    }
}
