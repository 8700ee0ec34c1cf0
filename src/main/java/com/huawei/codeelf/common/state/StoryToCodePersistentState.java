/*
 * Holds application-wide settings for the story-to-code feature, which the IDE saves to and
 * reloads from CodeMateStoryToCodeState.xml. getInstance returns the single registered service.
 * getState hands the platform this same object to serialize, and loadState copies the stored
 * values back into it.
 */
package com.huawei.codeelf.common.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * StoryToCodePersistentState
 */
@State(
    name = "com.huawei.snap.chat.state.StoryToCodePersistentState",
    storages = @Storage("CodeMateStoryToCodeState.xml")
)
@Service
public final class StoryToCodePersistentState implements PersistentStateComponent<StoryToCodePersistentState> {

    /**
     * isFirstUse
     */
    public boolean isFirstUse = true;

    /**
     * getInstance
     *
     * @return StoryToCodePersistentState
     */
    public static StoryToCodePersistentState getInstance() {
        // Returns the application-level service, so every caller reads and writes the same fields.
        return ApplicationManager.getApplication().getService(StoryToCodePersistentState.class);
    }

    public String selectedReqSource;

    public String lastUseVersion;

    @Override
    public @NotNull StoryToCodePersistentState getState() {
        // Returning this means a changed field is picked up at the next save, with no separate
        // state object to keep in sync.
        return this;
    }

    @Override
    public void loadState(@NotNull StoryToCodePersistentState state) {
        // Copies the public fields of the loaded bean onto this instance. The loaded bean starts
        // from the field defaults, so isFirstUse stays true until a saved false is read back.
        XmlSerializerUtil.copyBean(state, this);
    }
}
