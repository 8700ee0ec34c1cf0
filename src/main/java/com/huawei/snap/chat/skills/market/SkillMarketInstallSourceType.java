package com.huawei.snap.chat.skills.market;

/**
 * 该技能在当前 Chat 会话内的安装来源，供前端区分用户技能与项目技能。
 */
public enum SkillMarketInstallSourceType {
    /** 用户级 */
    USER,
    /** 项目级 */
    PROJECT
}
