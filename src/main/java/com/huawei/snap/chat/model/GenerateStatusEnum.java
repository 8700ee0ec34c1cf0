/*
 * Names the two stages of unit-test work, generating and then optimizing, and gives each a
 * localized description from the message bundle.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.i18n.ChatI18nBundle;

/**
 * 表明当前处于 阶段1，即 “生成单测” ，或 阶段2，即“优化”
 */
public enum GenerateStatusEnum {
    UT_GENERATING(ChatI18nBundle.message("ut.generate.unit.test.stage")),
    UT_OPTIMIZING(ChatI18nBundle.message("ut.optimize.unit.test.stage"));

    /**
     * The description is looked up once, when each constant is built at class initialization, and
     * is then fixed for the life of the class.
     */
    final String desc;

    GenerateStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {return this.desc;}
}
