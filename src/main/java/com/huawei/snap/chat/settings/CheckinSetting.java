/*
 * Holds one application-wide flag, whether a review runs before check-in, and persists it in
 * checkin_settings.xml. getInstance fetches the service, getState hands this object to the
 * serializer as its own state, and loadState copies the properties of a loaded copy back into it.
 */
package com.huawei.snap.chat.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(name = "CheckinSetting", storages = {@Storage("checkin_settings.xml")})
public class CheckinSetting implements PersistentStateComponent<CheckinSetting> {
    // Defaults to false until it is set or loaded.
    private boolean reviewBeforeCheckin;
    public static CheckinSetting getInstance() {
        return ApplicationManager.getApplication().getService(CheckinSetting.class);
    }

    @Override
    public CheckinSetting getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CheckinSetting state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public boolean isReviewBeforeCheckin() {
        return reviewBeforeCheckin;
    }

    public void setReviewBeforeCheckin(boolean reviewBeforeCheckin) {
        this.reviewBeforeCheckin = reviewBeforeCheckin;
    }
}
