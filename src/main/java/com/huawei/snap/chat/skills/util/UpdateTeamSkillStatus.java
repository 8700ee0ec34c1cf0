/*
 * Keeps one application-wide string flag saved in UpdateTeamSkillStatus.xml: getInstance returns
 * the single service, the platform calls getState when saving and loadState with the stored copy
 * on load, which copies its public fields onto this instance.
 */
package com.huawei.snap.chat.skills.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 团队 skill 状态是否已做过一次初始化（"true" 表示已做过），保存在应用设置中
 */
@State(name = "UpdateTeamSkillStatus", storages = @Storage("UpdateTeamSkillStatus.xml"))
public class UpdateTeamSkillStatus implements PersistentStateComponent<UpdateTeamSkillStatus> {
    /**
     * "true" 表示已处理
     */
    public String updateTeamSkillStatus = "false";

    public static UpdateTeamSkillStatus getInstance() {
        return ApplicationManager.getApplication().getService(UpdateTeamSkillStatus.class);
    }

    @Override
    public UpdateTeamSkillStatus getState() {
        // The component is its own state object, so its public field is exactly what gets written.
        return this;
    }

    @Override
    public void loadState(@NotNull UpdateTeamSkillStatus state) {
        XmlSerializerUtil.copyBean(state, this);
    }
}
