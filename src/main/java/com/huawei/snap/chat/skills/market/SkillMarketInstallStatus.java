package com.huawei.snap.chat.skills.market;

/**
 * 技能市场条目在当前 Chat 会话内的安装态，供前端「安装 / 已安装 / 待更新」展示；
 * {@link #NOT_INSTALLED}：未安装。
 */
public enum SkillMarketInstallStatus {
    /**
     * The item view sends ordinal(), so reordering or inserting constants changes the numbers the
     * frontend receives.
     */
    NOT_INSTALLED,
    INSTALLED,
    PENDING_UPDATE
}
