/*
 * Application-level component that the IDE saves to DiffViewPreviewPersistentState.xml, holding
 * one string, stateValue. getState hands the platform this very instance to serialise, and
 * loadState copies saved fields back into it. Callers therefore read and write stateValue on the
 * instance from getInstance.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  DiffViewPreviewPersistentState
 */
@State(name = "com.huawei.snap.chat.util.DiffViewPreviewPersistentState",
        storages = {@Storage("DiffViewPreviewPersistentState.xml")})
public class DiffViewPreviewPersistentState implements PersistentStateComponent<DiffViewPreviewPersistentState> {

    // Public so the XML serializer picks it up; null until it is set or loaded.
    public String stateValue;

    public static DiffViewPreviewPersistentState getInstance() {
        return ApplicationManager.getApplication().getService(DiffViewPreviewPersistentState.class);
    }

    @Nullable
    @Override
    public DiffViewPreviewPersistentState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull DiffViewPreviewPersistentState state) {
        XmlSerializerUtil.copyBean(state, this);
    }
}
