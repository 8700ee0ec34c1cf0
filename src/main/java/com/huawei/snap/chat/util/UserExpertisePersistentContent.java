/*
 * Application-wide service that stores a list of UserExpertInfo entries in
 * UserExpertisePersistentContent.xml through the platform's state mechanism. getState hands the
 * component itself to be serialized, and loadState copies stored values back onto the live
 * instance, so callers reach the data through getInstance and the list accessors.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.model.UserExpertInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 用户专业知识信息持久化
 *
 */
@State(name = "com.huawei.snap.chat.util.UserExpertisePersistentContent", storages = @Storage("UserExpertisePersistentContent.xml"))
public class UserExpertisePersistentContent implements PersistentStateComponent<UserExpertisePersistentContent> {
    /**
     * Serialized state; it stays null until a value is loaded or set.
     */
    public List<UserExpertInfo> stateValueList;

    public static UserExpertisePersistentContent getInstance() {
        return ApplicationManager.getApplication().getService(UserExpertisePersistentContent.class);
    }

    @Override
    @Nullable
    public UserExpertisePersistentContent getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull final UserExpertisePersistentContent state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    /**
     * Returns the stored list itself, so changes made to it alter the state that will be saved.
     */
    public List<UserExpertInfo> getStateValueList() {
        return stateValueList;
    }

    public void setStateValueList(List<UserExpertInfo> stateValueList) {
        this.stateValueList = stateValueList;
    }
}
