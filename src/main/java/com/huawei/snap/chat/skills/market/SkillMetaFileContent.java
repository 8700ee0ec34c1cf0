package com.huawei.snap.chat.skills.market;

import lombok.Data;

/**
 * 技能元数据文件
 */
@Data
public class SkillMetaFileContent {
    /**
     * 版本
     */
    private String version;
}
