/*
 * Keeps a string-to-boolean map at application level in UpdateCodeAgentTaskState.xml. The object
 * itself is the saved state, and loadState copies the stored bean over it.
 */
package com.huawei.codeelf.common.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "com.huawei.codeelf.common.state.UpdateCodeAgentTaskState",
        storages = @Storage("UpdateCodeAgentTaskState.xml"))
public class UpdateCodeAgentTaskState implements PersistentStateComponent<UpdateCodeAgentTaskState> {

    /**
     * Null until loadState brings in saved data or a caller assigns a map, so readers must check
     * for null before use.
     */
    public Map<String, Boolean> state;

    public static UpdateCodeAgentTaskState getInstance() {
        return ApplicationManager.getApplication().getService(UpdateCodeAgentTaskState.class);
    }

    @Nullable
    @Override
    public UpdateCodeAgentTaskState getState() {
        // Although marked Nullable, this always returns the instance itself.
        return this;
    }

    @Override
    public void loadState(@NotNull UpdateCodeAgentTaskState updateCodeAgentTaskState) {
        // Copies every public field, including the map reference, from the deserialized bean onto
        // the shared service instance.
        XmlSerializerUtil.copyBean(updateCodeAgentTaskState, this);
    }
}
