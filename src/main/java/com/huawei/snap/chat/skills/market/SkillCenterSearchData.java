/*
 * Wrapper for the list of skills returned by a skill center search.
 */
package com.huawei.snap.chat.skills.market;

import java.util.List;

import lombok.Data;

/**
 * 市场中心检索结果
 *
 */
@Data
public class SkillCenterSearchData {
    private List<SkillCenterRemoteSkill> skills;
}
