/*
 * Names the two unit-test generation task kinds and gives each its string type code.
 */
package com.huawei.utcore.common.bean;

/**
 * TaskType
 */
public enum TaskTypeEnum {
    /**
     * ut生成
     */
    UT_GENERATE("ut-generate"),

    /**
     * Harmony Ut生成
     */
    UT_GENERATE_HARMONY("ut-generate-harmony");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares with equals on the constant, so a null argument yields false.
     */
    public static boolean isHarmony(TaskTypeEnum taskTypeEnum) {
        return UT_GENERATE_HARMONY.equals(taskTypeEnum);
    }
}
